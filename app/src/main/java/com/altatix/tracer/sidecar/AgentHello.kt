package com.altatix.tracer.sidecar

/** Greeting from the agent: session token, process id and runtime details of the target. */
internal data class AgentHello(val token: String, val pid: Long, val runtime: String = "", val version: String = "", val argv: String = "")
