/*
 * Value record of an attachment, nesting a ProcessInfo; exact defaults to false when omitted.
 */
package com.altatix.tracer.protocol

data class Attached(
    val session: String,
    val adapter: String,
    val intervalMs: Int,
    val note: String,
    val process: ProcessInfo,
    val exact: Boolean = false,
)
