/*
 * Checks BatchParser, which turns a recorder's JSON batch into byte chunks of events, and
 * SourceSnapshot.parse, which reads a source record. Each test builds a batch with batch(), passes
 * it to parseBatch with a connection name, a number and a closed flag, then reads the result's
 * counts, rejection and chunks. In these batches a segment's seq counts events, not segments: seq
 * 0 holding two events is followed by seq 2 with no gap, and a first segment at seq 3 leaves three
 * events missing.
 */
package app.recorder

import com.altatix.client.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BatchParserTest {
    /**
     * Every batch has one lane, 1, named main, generation 1 and final true; segments, lost, next
     * and producer are spliced in as raw JSON text, so callers pass JSON literals.
     */
    private fun batch(segments: String, lost: String = "[]", next: String = "[]", producer: String = "p") =
        Json.mapper.readTree(
            """{"type":"batch","producer":"$producer","generation":1,"lanes":[{"lane":1,"name":"main"}],
               "segments":$segments,"lost":$lost,"next":$next,"final":true}""",
        )

    /**
     * Decodes a chunk's bytes as JSON and flattens its events array to doubles; each event is six
     * numbers, so callers split the list with chunked(6).
     */
    private fun events(chunk: ByteChunk): List<Double> =
        Json.mapper.readTree(String(chunk.data)).path("events").toList().map { it.asDouble() }

    @Test
    fun `segments are put in sequence order and events already seen are skipped`() {
        val parser = BatchParser()
        // The seq 2 segment comes first; the last number of each event runs 1.0 to 4.0 in true
        // order, so the output order shows whether segments were sorted.
        val input = batch("""[{"lane":1,"seq":2,"events":[2,1,1,5,0,3.0, 3,1,0,5,0,4.0]},
                              {"lane":1,"seq":0,"events":[1,1,0,5,0,1.0, 2,1,1,5,0,2.0]}]""")
        val first = parser.parseBatch("c", input, 10, false)
        assertEquals(4, first.appended)
        assertTrue(first.isEnd)
        // Exactly four events in one chunk, with no marker between them, so seq 0's two events
        // reach to seq 2.
        assertEquals(listOf(1.0, 2.0, 3.0, 4.0), events(first.chunks.single()).chunked(6).map { it[5] })
        assertEquals("main", parser.sessionList().single().laneName)

        // Parsing the same batch again skips all four events and makes no chunk.
        val again = parser.parseBatch("c", input, 11, false)
        assertEquals(4, again.skipped)
        assertTrue(again.chunks.isEmpty())
    }

    @Test
    fun `a gap becomes a lost marker whose reason comes from the lost report or from the connection`() {
        val gap = """[{"lane":1,"seq":3,"events":[2,1,1,5,0,1.5]}]"""
        // Returns the first three numbers of the lone chunk's first event: kind 7 marks the gap,
        // the second number is the reason code and the third is the count of missing events.
        fun marker(lost: String, closed: Boolean) =
            events(BatchParser().parseBatch("c", batch(gap, lost), 0, closed).chunks.single()).take(3)

        // Reason 1 comes from a lost report, 2 from a closed connection and 3 when neither
        // explains the gap; the count is 3 each time.
        assertEquals(listOf(7.0, 1.0, 3.0), marker("""[{"lane":1,"seq":0,"count":3,"reason":"overflow"}]""", false))
        assertEquals(listOf(7.0, 2.0, 3.0), marker("[]", true))
        assertEquals(listOf(7.0, 3.0, 3.0), marker("[]", false))

        // No segments, but next names seq 4 for lane 1, so events 0 to 3 count as unreported.
        val tail = BatchParser().parseBatch("c", batch("[]", next = """[{"lane":1,"seq":4}]"""), 0, false)
        assertEquals(4, tail.unreported)
    }

    @Test
    fun `a value event points at its row of the chunk's value table`() {
        val parsed = BatchParser().parseBatch(
            "c",
            batch("""[{"lane":1,"seq":0,"events":[9,1,1,5,0,1.0],"values":[["x","42"]]}]"""),
            0,
            false,
        )
        val chunk = Json.mapper.readTree(parsed.chunks.single().data)
        assertEquals("[[\"x\",\"42\"]]", chunk.path("values").toString())
        // The value event's fifth number is 0, the index of its row in the chunk's values table.
        assertEquals(0, chunk.path("events")[4].asInt())
    }

    @Test
    fun `each broken batch is rejected whole`() {
        // Null means the batch was accepted.
        fun rejection(segments: String, producer: String = "p") =
            BatchParser().parseBatch("c", batch(segments, producer = producer), 0, false).rejection

        assertEquals("no producer", rejection("[]", producer = ""))
        assertEquals("a segment without a lane or sequence", rejection("""[{"lane":1,"events":[]}]"""))
        // Only five numbers, so the event list does not split into sixes.
        assertEquals("events are not six numbers each", rejection("""[{"lane":1,"seq":0,"events":[1,1,0,5,0]}]"""))
        assertEquals("an event of a kind recorders do not send", rejection("""[{"lane":1,"seq":0,"events":[7,1,0,5,0,1]}]"""))
        assertEquals("an event with a negative number", rejection("""[{"lane":1,"seq":0,"events":[1,1,-1,5,0,1]}]"""))
        assertEquals("a value event without its value", rejection("""[{"lane":1,"seq":0,"events":[9,1,1,5,0,1]}]"""))
        assertNull(rejection("""[{"lane":1,"seq":0,"events":[1,1,0,5,0,1]}]"""))
    }

    @Test
    fun `a source record without an id or with broken probes is refused`() {
        fun parse(json: String) = SourceSnapshot.parse(Json.mapper.readTree(json))

        assertNull(parse("""{"probes":[]}"""))
        assertNull(parse("""{"source":-1,"probes":[]}"""))
        // Three probe numbers are refused, but the four at the kept record below pass, even with
        // -1 among them.
        assertNull(parse("""{"source":1,"probes":[1,2,3]}"""))
        assertNull(parse("""{"source":1,"probes":[1,2,3,"x"]}"""))
        val kept = parse("""{"source":1,"key":"k","class":"a.B","hash":"ABC","probes":[5,-1,1,0],"functions":[{"name":"B.f","line":5,"endLine":9}]}""")!!
        // The hash is read back lower-cased.
        assertEquals("abc", kept.hash)
        assertEquals("B.f", kept.functions.single().name)
    }
}
