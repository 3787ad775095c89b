/*
 * Pairs an optional resolved path with a label naming how it was found.
 */
package com.altatix.tracer.host

/**
 * Resolved path, or null, plus a short `match` label telling how it was resolved.
 * [NONE] carries a null path and the label `none`.
 */
data class Resolved(val path: String?, val match: String) {
    companion object {
        val NONE: Resolved = Resolved(null, "none")
    }
}
