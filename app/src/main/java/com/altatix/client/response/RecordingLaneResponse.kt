package com.altatix.client.response

/** One thread lane of a recorded program: where its sequence stands and what it sent and lost. */
data class RecordingLaneResponse(
    val connection: String,
    val producer: String,
    val generation: Int,
    val lane: Long,
    val name: String?,
    val next: Long,
    val events: Long,
    val lost: Long,
)
