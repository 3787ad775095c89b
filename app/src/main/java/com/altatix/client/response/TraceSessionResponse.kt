package com.altatix.client.response

/**
 * A trace session's state and what its samples show: the hot functions, the hot path of the latest
 * window and the path that took most samples overall.
 */
data class TraceSessionResponse(
    val id: String,
    val process: TracedProcessResponse,
    val adapter: String,
    val mode: String,
    val note: String,
    val intervalMs: Int,
    val state: String,
    val reason: String?,
    val startedAt: Long,
    val endedAt: Long?,
    val lastSampleAt: Long?,
    val samples: Long,
    val idle: Long,
    val dropped: Long,
    val gaps: Long,
    val windows: Long,
    val hotFunctions: List<HotFunctionResponse>,
    val hotPath: List<TraceFrameResponse>,
    val hotThread: String?,
    val hotPathSamples: Int,
    val majorityPath: List<TraceFrameResponse>,
    val majoritySamples: Long,
    val capabilities: List<String>,
    val launch: TraceLaunchResponse?,
    val connected: Int,
    val exact: Boolean,
    val executed: List<ExecutedFunctionResponse>,
    val files: List<String>,
    val unresolvedSamples: Long,
    val overflowed: Boolean,
)
