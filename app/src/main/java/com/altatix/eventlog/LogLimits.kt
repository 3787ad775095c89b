package com.altatix.eventlog

/** How many bytes of chunks a log holds before it lets the oldest go. */
data class LogLimits(val maxBytes: Long)
