package com.altatix.tracer.adapter

import com.altatix.tracer.protocol.Executed
import com.altatix.tracer.protocol.FoldedStack

/**
 * One collected time-window: sample counts, folded [stacks], the [dropped] count and the
 * [executed] lines.
 */
data class Window(
    val samples: Int,
    val idle: Int,
    val stacks: List<FoldedStack>,
    val dropped: Int = 0,
    val executed: List<Executed> = emptyList(),
)
