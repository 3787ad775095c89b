/*
 * Holds one numbered sampling window's counts, folded stacks and executed entries; executed
 * defaults to an empty list.
 */
package com.altatix.tracer.protocol

data class SampleBatch(
    val seq: Long,
    val windowStart: Long,
    val windowEnd: Long,
    val samples: Int,
    val idle: Int,
    val dropped: Int,
    val stacks: List<FoldedStack>,
    val executed: List<Executed> = emptyList(),
)
