/*
 * Checks EventLog, which holds numbered entries under a size limit, serves reads from a cursor and
 * streams pages to followers until it is closed. EventJsonEncoder turns a page into a body and a
 * status.
 */
package app.recorder

import com.altatix.client.Json
import com.altatix.eventlog.EventLog
import com.altatix.eventlog.LogLimits
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class EventLogTest {
    private fun chunk(n: Int) = ByteChunk("{\"n\":$n}".toByteArray(), 2)

    @Test
    fun `reads go on from a cursor and an evicted range is reported missing`() {
        // With LogLimits(20) and these append arguments, the third append evicts the first entry,
        // seq 0.
        val log = EventLog<ByteChunk>(LogLimits(20))
        repeat(3) { log.append(chunk(it), 2, 7) }

        // A read from cursor 0 returns only the entries still kept, and next points past the last
        // one.
        val page = log.read(0, 1_000)
        assertEquals(listOf(1L, 2L), page.entries.map { it.seq })
        assertEquals(3, page.next)

        val body = Json.mapper.readTree(EventJsonEncoder.encode(page).body)
        // The evicted seq 0 is reported as a missing range from 0 to 1.
        assertEquals("""{"from":0,"to":1,"reason":"evicted"}""", body.path("missing").toString())
        assertEquals(5, EventJsonEncoder.encode(page).status)
        // Each chunk is encoded as an array whose second element is the chunk's own JSON.
        assertEquals(1, body.path("chunks")[0][1].path("n").asInt())

        assertEquals(listOf(2L), log.read(2, 1).entries.map { it.seq })
        log.clear()
        // After clear, a read reports its range missing with reason cleared.
        assertEquals("cleared", Json.mapper.readTree(EventJsonEncoder.encode(log.read(1, 100)).body).path("missing").path("reason").asString())
    }

    @Test
    fun `a stream follows the log until it is closed`() = runBlocking {
        val log = EventLog<ByteChunk>(LogLimits(1_000))
        log.append(chunk(0), 1, 7)
        // This collector ends only when the log closes, and by then it must have seen seq 0 and
        // seq 1.
        val pages = launch {
            val seen = log.stream(0, 1_000).toList().flatMap { page -> page.entries.map { it.seq } }
            assertEquals(listOf(0L, 1L), seen)
        }
        val first = log.stream(0, 1_000).take(1).toList()
        assertEquals(1, first.single().entries.size)
        log.append(chunk(1), 1, 7)
        // Closing ends the open stream, so toList returns and the job finishes without being
        // cancelled.
        log.close()
        pages.join()
        assertFalse(pages.isCancelled)
    }
}
