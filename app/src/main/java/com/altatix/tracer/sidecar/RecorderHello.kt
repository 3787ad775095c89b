/*
 * Carries a recorder's hello as a data class whose fields all have defaults, so a partly filled
 * message still constructs. forHost builds a copy with the data-class copy function: it blanks the
 * token and cuts each string with take, which keeps a shorter string whole. Lists are cut to a
 * count first, then each element is cut. Nullable note and tag stay null when they are absent.
 */
package com.altatix.tracer.sidecar

/** Hello message sent by a recorder. */
data class RecorderHello(
    val type: String = "",
    val protocol: Int = 0,
    val token: String = "",
    val kind: String = "",
    val connection: String = "",
    val name: String = "",
    val root: String = "",
    val urls: List<String> = emptyList(),
    val pid: Long = 0,
    val version: String = "",
    val runtime: String = "",
    val capabilities: List<String> = emptyList(),
    val note: String? = null,
    val tag: String? = null,
) {
    /**
     * Truncated copy of this hello for the host.
     *
     * Caps every free-form string field (and the `urls`/`capabilities` lists)
     * and clears [token].
     */
    fun forHost(): RecorderHello = copy(
        token = "",
        kind = kind.take(MAX_KIND),
        connection = connection.take(MAX_CONNECTION),
        name = name.take(MAX_NAME),
        root = root.take(MAX_ROOT),
        urls = urls.take(MAX_URLS).map { it.take(MAX_URL) },
        version = version.take(MAX_VERSION),
        runtime = runtime.take(MAX_RUNTIME),
        capabilities = capabilities.take(MAX_CAPS).map { it.take(MAX_CAP) },
        note = note?.take(MAX_NOTE),
        tag = tag?.take(MAX_TAG),
    )

    /**
     * String caps count UTF-16 chars, while MAX_URLS and MAX_CAPS count elements; for example,
     * twenty urls become eight, each at most 300 chars.
     */
    private companion object {
        const val MAX_KIND = 24
        const val MAX_CONNECTION = 80
        const val MAX_NAME = 200
        const val MAX_ROOT = 1000
        const val MAX_URLS = 8
        const val MAX_URL = 300
        const val MAX_VERSION = 40
        const val MAX_RUNTIME = 80
        const val MAX_CAPS = 16
        const val MAX_CAP = 40
        const val MAX_NOTE = 400
        const val MAX_TAG = 80
    }
}
