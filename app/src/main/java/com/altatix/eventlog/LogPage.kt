package com.altatix.eventlog

/** One stored chunk: its sequence number, its value, the records it holds and its size in bytes. */
class LogEntry<T>(val seq: Long, val value: T, val recordCount: Int, val byteSize: Int)

/** A range the log no longer holds: evicted for room, or cleared when the log was emptied. */
data class Missing(val from: Long, val to: Long, val cleared: Boolean)

/**
 * Chunks read from a cursor: [next] is the cursor to read from next, [end] the log's end, and
 * [missing] the range before the first entry that was asked for but is gone.
 */
class LogPage<T>(val entries: List<LogEntry<T>>, val next: Long, val end: Long, val missing: Missing?)

/** Where the held range starts and ends, its bytes and how many chunks were evicted. */
data class LogStats(val start: Long, val end: Long, val bytes: Long, val evicted: Long)
