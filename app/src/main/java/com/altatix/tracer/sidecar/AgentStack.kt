package com.altatix.tracer.sidecar

/** One stack plus the number of times it was seen. */
internal data class AgentStack(val thread: String = "main", val frames: List<AgentFrame> = emptyList(), val count: Int = 1)
