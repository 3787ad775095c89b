package com.altatix.client.response

/** A sampled frame, with its file in the project and how that was matched. */
data class TraceFrameResponse(
    val function: String,
    val owner: String?,
    val file: String?,
    val line: Int?,
    val path: String?,
    val match: String,
)
