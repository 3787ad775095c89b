package com.altatix.client.response

/**
 * One recording's state: [control] is its epoch, [first]/[last] the cursor range its log holds,
 * [evicted] how many chunks the log let go, [tail] "complete" or "incomplete" once it stopped.
 */
data class RecordingResponse(
    val recordingId: String,
    val state: String,
    val reason: String? = null,
    val target: RecorderTargetResponse,
    val control: Int = 1,
    val startedAt: Long,
    val endedAt: Long? = null,
    val first: Long = 0,
    val last: Long = 0,
    val events: Long = 0,
    val bytes: Long = 0,
    val cap: Long = 0,
    val evicted: Long = 0,
    val loss: RecordingLossResponse = RecordingLossResponse(),
    val lanes: List<RecordingLaneResponse> = emptyList(),
    val label: String? = null,
    val completedAt: Long? = null,
    val tail: String? = null,
    val parent: String? = null,
)
