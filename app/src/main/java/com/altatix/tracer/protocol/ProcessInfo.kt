/*
 * Describes one process by its pid, start time, command line, runtime and adapter, and whether it
 * is usable and with which capabilities.
 */
package com.altatix.tracer.protocol

/**
 * The cwd, ports and listens fields default to null or empty, so callers may omit them.
 */
data class ProcessInfo(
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
    val cwd: String? = null,
    /** Listening ports (empty if none/unknown). */
    val ports: List<Int> = emptyList(),
    /** Host addresses the ports bind to, e.g. "127.0.0.1", "*", "[::]". */
    val listens: List<String> = emptyList(),
)
