package com.altatix.client.response

/** Every recording, newest first, with the count of connected programs and a revision that moves on each change. */
data class RecordingsResponse(
    val recordings: List<RecordingResponse>,
    val revision: Long = 0,
    val producers: Int = 0,
)
