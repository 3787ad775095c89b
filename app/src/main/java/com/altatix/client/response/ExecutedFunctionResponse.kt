/*
 * An executed function's frame, call count, lines run and first run time.
 */
package com.altatix.client.response

data class ExecutedFunctionResponse(
    val frame: TraceFrameResponse,
    val calls: Long,
    val lines: List<Int>,
    val firstRunAt: Long,
    val detailed: Boolean,
)
