package com.altatix.client.request

/** Which program to record: a connected one, a page by URL, or a running JVM by pid. */
data class RecordingStartRequest(
    val connection: String? = null,
    val url: String? = null,
    val pid: Long? = null,
    val startedAt: Long? = null,
    val include: List<String> = emptyList(),
)
