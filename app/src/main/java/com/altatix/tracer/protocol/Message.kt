package com.altatix.tracer.protocol

import tools.jackson.databind.JsonNode

/**
 * Flat message envelope; every field is optional and absent fields stay null.
 */
data class Message(
    val reply: Long? = null,
    val error: String? = null,
    val event: String? = null,
    val hello: Hello? = null,
    val processes: List<ProcessInfo>? = null,
    val attached: Attached? = null,
    val session: String? = null,
    val batch: SampleBatch? = null,
    val reason: String? = null,
    val launch: Launch? = null,
    val process: ProcessInfo? = null,
    val collector: CollectorInfo? = null,
    val connection: String? = null,
    val line: JsonNode? = null,
    val dropped: Int? = null,
    val pid: Long? = null,
)
