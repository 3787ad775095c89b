package com.altatix.client.response

/** A running process as the tracer sees it, marked when it belongs to the project. */
data class TracedProcessResponse(
    val pid: Long,
    val startedAt: Long,
    val name: String,
    val command: String,
    val args: String,
    val runtime: String,
    val adapter: String,
    val usable: Boolean,
    val capabilities: List<String>,
    val detail: String,
    val inProject: Boolean,
    val ports: List<Int> = emptyList(),
    val listens: List<String> = emptyList(),
    val projectRoot: String? = null,
)
