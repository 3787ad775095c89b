/*
 * Serializes a log page of byte chunks into a JSON events body in one pass over a byte stream. It
 * returns the body with the page's next and end cursors and a status.
 */
package app.recorder

import com.altatix.eventlog.LogPage
import com.altatix.eventlog.Missing
import java.io.ByteArrayOutputStream

/**
 * Encodes a page of chunks as an `events` body:
 *
 *   `{"type":"events","next":<n>,"end":<N>[,"missing":{"from":<f>,"to":<t>,
 *      "reason":"cleared"|"evicted"}],
 *    "chunks":[[<seq>,<chunkBytes>], ...]}`
 *
 * Each chunk is a two-element `[seq, bytes]` array with the stored bytes written as-is.
 *
 * `missing` is omitted when absent. The result's status is the page's record count,
 * plus one when a range is missing.
 */
internal object EventJsonEncoder {
    fun encode(page: LogPage<ByteChunk>): ReadResult {
        // Presizes the buffer to the total chunk bytes plus 160 for the fixed keys and numbers,
        // which reduces regrowth.
        val approx = page.entries.sumOf { it.byteSize } + 160
        val out = ByteArrayOutputStream(approx)
        // Every literal goes through UTF-8 encoding, but chunk data is written raw, so the stored
        // bytes must already be a valid JSON value.
        fun write(s: String) = out.write(s.toByteArray(Charsets.UTF_8))

        write("{\"type\":\"events\",\"next\":")
        write(page.next.toString())
        write(",\"end\":")
        write(page.end.toString())
        val missing: Missing? = page.missing
        if (missing != null) {
            write(",\"missing\":{\"from\":")
            write(missing.from.toString())
            write(",\"to\":")
            write(missing.to.toString())
            write(",\"reason\":\"")
            write(if (missing.cleared) "cleared" else "evicted")
            write("\"}")
        }
        write(",\"chunks\":[")
        // first suppresses the comma before the first element, and an empty page yields
        // "chunks":[].
        var first = true
        var records = 0
        for (entry in page.entries) {
            if (!first) write(",")
            first = false
            write("[")
            write(entry.seq.toString())
            write(",")
            out.write(entry.value.data)
            write("]")
            records += entry.recordCount
        }
        write("]}")
        // For example, three entries with 2, 5 and 1 records plus a missing range give status 9,
        // and the same page without the range gives 8.
        val status = records + (if (page.missing != null) 1 else 0)
        return ReadResult(out.toByteArray(), page.next, page.end, status)
    }
}
