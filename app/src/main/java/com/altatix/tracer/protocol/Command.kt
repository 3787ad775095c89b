/*
 * Command record where only id and op are required; every other field may be omitted.
 */
package com.altatix.tracer.protocol

data class Command(
    val id: Long,
    val op: String,
    val pid: Long? = null,
    val startedAt: Long? = null,
    val intervalMs: Int? = null,
    val session: String? = null,
    val adapter: String? = null,
    val target: String? = null,
    val exact: Boolean = false,
    val connection: String? = null,
    val line: String? = null,
    val agent: String? = null,
    val options: String? = null,
    val root: String? = null,
)
