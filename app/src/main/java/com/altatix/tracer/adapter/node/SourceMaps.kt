/*
 * Keeps a least-recently-used cache of scripts keyed by string and bounded by maxScripts, plus a
 * pattern for sourceMappingURL comments and a Base64 lookup table. fetch loads text for a URI and
 * returns null by default.
 */
package com.altatix.tracer.adapter.node

import java.net.URI

/**
 * Source-map support for the Node adapter, keeping at most [maxScripts] scripts cached.
 */
internal class SourceMaps(
    private val maxScripts: Int = 256,
    private val maxBytes: Long = 32L * 1024 * 1024,
    private val fetch: (URI) -> String? = { _ -> null },
) {
    private class CachedScript

    private inner class ScriptCache : LinkedHashMap<String, CachedScript>(64, 0.75f, true) {
        /**
         * LinkedHashMap calls this after each insertion, so with maxScripts 256 the 257th put
         * evicts one entry and size stays 256.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedScript>?): Boolean = size > maxScripts
    }

    data class Original(val file: String, val line: Int)

    // Access-ordered, so the least recently used script is evicted once more than
    // maxScripts entries are held.
    private val cache = ScriptCache()

    companion object {
        /**
         * Accepts both the `//#` and the older `//@` form and captures the URL up to the first
         * whitespace.
         */
        private val sourceMappingPattern =
            Regex("""//[#@]\s*sourceMappingURL=(\S+)\s*""")

        // Maps each Base64 character to its 6-bit value; -1 for characters outside the alphabet.
        private val base64Index: IntArray = IntArray(128) { -1 }.also { arr ->
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".forEachIndexed { i, c ->
                arr[c.code] = i
            }
        }
    }
}
