/*
 * Pairs a thread name with its ordered frames and an integer count, compared by value.
 */
package com.altatix.tracer.protocol

data class FoldedStack(
    val thread: String,
    val frames: List<Frame>,
    val count: Int,
)
