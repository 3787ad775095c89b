package com.altatix.client.response

/**
 * Events lost, by reason: a full lane, the collector (connection or app), unreported gaps, no free
 * lane; [capacity] counts rejected batches, [flush] stale ones, [duplicate] events seen twice.
 */
data class RecordingLossResponse(
    val overflow: Long = 0,
    val reported: Long = 0,
    val unreported: Long = 0,
    val lane: Long = 0,
    val capacity: Long = 0,
    val flush: Long = 0,
    val duplicate: Long = 0,
)
