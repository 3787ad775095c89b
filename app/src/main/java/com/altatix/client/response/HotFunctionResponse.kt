/*
 * A hot function: self and total samples, their fractions, and top line.
 */
package com.altatix.client.response

data class HotFunctionResponse(
    val frame: TraceFrameResponse,
    val selfSamples: Long,
    val totalSamples: Long,
    val selfFraction: Double,
    val totalFraction: Double,
    val topLine: Int?,
)
