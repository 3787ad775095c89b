/*
 * Groups session, adapter, runtime, interval, environment map, shell and note into one immutable
 * value with no defaults.
 */
package com.altatix.tracer.protocol

data class Launch(
    val session: String,
    val adapter: String,
    val runtime: String,
    val intervalMs: Int,
    val env: Map<String, String>,
    val shell: String,
    val note: String,
)
