package com.altatix.tracer.sidecar

/** One observation window: sample, idle and dropped counts plus the stacks collected. */
internal data class AgentWindow(val samples: Int = 0, val idle: Int = 0, val dropped: Int = 0, val stacks: List<AgentStack> = emptyList())
