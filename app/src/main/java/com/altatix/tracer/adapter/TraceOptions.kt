package com.altatix.tracer.adapter

/** What to capture: the sampling interval and whether to capture exactly. */
data class TraceOptions(val intervalMs: Int, val exact: Boolean = false)
