package com.altatix.eventlog

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/**
 * A log of chunks bounded by bytes. Each chunk gets the next sequence number; past the limit the
 * oldest are evicted, and a reader whose cursor lies before what is held is told the range is
 * missing. Readers can follow the log as it grows until it is closed.
 */
class EventLog<T>(private val limits: LogLimits) {
    private val entries = ArrayDeque<LogEntry<T>>()
    private var start = 0L
    private var end = 0L
    private var bytes = 0L
    private var evicted = 0L
    /** Everything below this was cleared rather than evicted. */
    private var clearedTo = 0L
    @Volatile
    private var closed = false
    /** Moves on every change, so followers wake up. */
    private val changes = MutableStateFlow(0L)

    val logStats: LogStats
        @Synchronized get() = LogStats(start, end, bytes, evicted)

    @Synchronized
    fun append(value: T, records: Int, size: Int): Long {
        val seq = end++
        entries.addLast(LogEntry(seq, value, records, size))
        bytes += size
        while (bytes > limits.maxBytes && entries.size > 1) {
            bytes -= entries.removeFirst().byteSize
            start++
            evicted++
        }
        changes.value++
        return seq
    }

    /** The chunks from [cursor] on, up to [limitBytes] (at least one when there is one). */
    @Synchronized
    fun read(cursor: Long, limitBytes: Int): LogPage<T> {
        val missing = if (cursor < start) Missing(cursor, start, start <= clearedTo) else null
        val page = ArrayList<LogEntry<T>>()
        var size = 0L
        var index = (maxOf(cursor, start) - start).toInt()
        while (index < entries.size) {
            val entry = entries[index++]
            if (page.isNotEmpty() && size + entry.byteSize > limitBytes) break
            page += entry
            size += entry.byteSize
        }
        val next = page.lastOrNull()?.let { it.seq + 1 } ?: maxOf(cursor, start)
        return LogPage(page, next, end, missing)
    }

    /** Pages from [cursor] as the log grows; ends once the log is closed and read to its end. */
    fun stream(cursor: Long, limitBytes: Int): Flow<LogPage<T>> = flow {
        var at = cursor
        while (true) {
            val seen = changes.value
            val page = read(at, limitBytes)
            if (page.entries.isNotEmpty() || page.missing != null) {
                emit(page)
                at = page.next
                continue
            }
            if (closed) return@flow
            changes.first { it != seen }
        }
    }

    /** Drops every chunk; readers behind the end are told the range was cleared. */
    @Synchronized
    fun clear() {
        release()
        clearedTo = end
        changes.value++
    }

    /** Lets go of the chunks' memory. */
    @Synchronized
    fun release() {
        entries.clear()
        bytes = 0
        start = end
    }

    /** No more chunks come: followers end once they have read what is there. */
    fun close() {
        closed = true
        changes.value++
    }
}
