package com.altatix.tracer.sidecar

/** One frame of a forwarded stack. Owner, file and line are optional. */
internal data class AgentFrame(val function: String, val owner: String? = null, val file: String? = null, val line: Int? = null)
