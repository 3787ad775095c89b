/*
 * Validates a producer's batch, then walks its lanes in ascending order. For each lane it compares
 * segment sequence numbers against a session's next counter, skips events already seen and inserts
 * kind-7 lost markers for gaps. It then writes the lane's events into a JSON chunk assembled by
 * hand. Sessions live in the map across calls, keyed by connection, producer, generation and lane,
 * so batches must be parsed in arrival order; clearSessions resets them. All rejections happen
 * before the lane loop, and the helper methods validate events and format value rows and times.
 */
package app.recorder

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

class BatchParser {

    /**
     * Insertion order makes sessionList return sessions in the order they were first seen;
     * parseBatch keeps at most 256 entries.
     */
    private val sessions = LinkedHashMap<String, SessionState>()

    /**
     * This is the map's live values view, so it changes with later parses and with clearSessions.
     */
    fun sessionList(): Collection<SessionState> = sessions.values

    fun clearSessions() {
        sessions.clear()
    }

    /**
     * Turns one batch into byte strings, one per lane, that can be written to
     * the file as they are.
     *
     * A rejected batch (broken framing, missing producer, and so on) never
     * touches any session.
     */
    fun parseBatch(connection: String, batch: JsonNode, at: Long, closed: Boolean): ChunkBatch {
        // A missing producer reads as an empty string and the batch is rejected below.
        val producer = batch.path("producer").asString("").take(80)
        val generation = batch.path("generation").asInt(0)
        if (producer.isEmpty()) {
            return ChunkBatch(rejection = "no producer")
        }
        // Segments with events, grouped by lane.
        val byLane = HashMap<Long, MutableList<JsonNode>>()
        var eventCounter = 0
        for (segment in batch.path("segments")) {
            val events = segment.path("events")
            // Segment header: seq is the lane's position of the segment's first event.
            if (!segment.path("lane").isIntegralNumber || !segment.path("seq").isIntegralNumber ||
                segment.path("seq").asLong(-1) < 0) return ChunkBatch(rejection = "a segment without a lane or sequence")
            // The protocol sends six numbers for every event.
            if (!events.isArray || events.size() % 6 != 0) return ChunkBatch(rejection = "events are not six numbers each")
            // Counting runs across all segments, so the 8192 limit applies to the whole batch; for
            // example, 36 numbers add 6 events.
            eventCounter += events.size() / 6
            // The whole batch may hold at most 8192 events.
            if (eventCounter > 8192) return ChunkBatch(rejection = "more events than a batch may hold")
            val valueProblem = validateEvents(events, segment.path("values"))
            if (valueProblem != null) return ChunkBatch(rejection = valueProblem)
            // A segment with no events is checked but adds no lane; its lane can still come in
            // through next or lost.
            if (events.size() > 0) byLane.getOrPut(segment.path("lane").asLong()) { ArrayList() }.add(segment)
        }
        // Lost entries with a zero, negative or missing count are ignored everywhere below.
        val lostsWithCount = batch.path("lost").filter { it.path("count").asLong(0) > 0 }
        // Per lane, the sequence number the producer will send next.
        val next = HashMap<Long, Long>()
        // A missing seq counts as 0, which never exceeds a session's next and so never adds a
        // marker.
        for (head in batch.path("next")) if (head.path("lane").isIntegralNumber) next[head.path("lane").asLong()] = head.path("seq").asLong(0)
        // Lane names sent with this batch, cut to 120 characters.
        val names = HashMap<Long, String>()
        for (entry in batch.path("lanes")) if (entry.path("lane").isIntegralNumber) names[entry.path("lane").asLong()] = entry.path("name").asString("").take(120)
        val chunks = ArrayList<ByteChunk>()
        var appended = 0L
        var skipped = 0L
        // Codes 1 to 4 are returned in the ChunkBatch; code 4 also takes events dropped by the
        // session cap.
        val lost = LongArray(5) // lost events by reason code
        // Losses that are not tied to a lane go straight to the totals.
        for (l in lostsWithCount) {
            // Lane-tied losses are counted only through lostMarker, when a gap on that lane
            // overlaps them.
            if (l.path("lane").isIntegralNumber && l.path("lane").asLong() >= 0) continue
            lost[ChannelKind.codeOf(l.path("reason").asString(""))] += l.path("count").asLong()
        }
        // The union covers lanes with events, lanes with a next head and lanes with their own
        // losses; sorting makes the chunks come out in lane order.
        for (lane in (byLane.keys + next.keys + lostsWithCount.filter { it.path("lane").isIntegralNumber && it.path("lane").asLong() >= 0 }.map { it.path("lane").asLong() }).toSortedSet()) {
            // Generation is part of the key, so a new generation starts a fresh session whose next
            // is 0.
            val key = "${connection}|$producer|$generation|$lane"
            // An existing session is always reused even at the cap; only new keys are refused.
            if (sessions.size >= 256 && !sessions.containsKey(key)) {
                // At most 256 sessions; the events of any further lane are counted as lost.
                lost[4] += (byLane[lane] ?: emptyList<JsonNode>()).sumOf { it.path("events").size() / 6 }
                continue
            }
            val state = sessions.getOrPut(key) { SessionState(connection, producer, generation, lane) }
            // An empty or absent name keeps the previously stored one.
            names[lane]?.let { if (it.isNotEmpty()) state.laneName = it }
            // Event numbers are written by hand into the chunk's JSON.
            val body = StringBuilder(256)
            val bodyValues = StringBuilder()
            var valueCount = 0
            var n = 0
            var firstSeq = -1L
            // Time of the last event written so far; a marker written before any event in this
            // chunk gets time 0.
            var newestAt = 0.0

            // Writes a kind-7 marker for the events from the session's next sequence up to [end]
            // and moves the session past them.
            fun lostMarker(end: Long) {
                val count = end - state.next
                // A report overlaps the gap [state.next, end) when it starts before end and
                // finishes after next: with next 10, end 15 and a report at seq 12 with count 5,
                // 12 < 15 and 17 > 10, so it matches.
                val matching = lostsWithCount.firstOrNull { it.path("lane").asLong(-1) == lane && it.path("seq").asLong(0) < end && it.path("seq").asLong(0) + it.path("count").asLong(0) > state.next }
                // Without a matching lost report, the reason depends on whether the connection was closed.
                val reason = if (matching != null) ChannelKind.codeOf(matching.path("reason").asString("")) else if (closed) 2 else 3
                if (firstSeq < 0) firstSeq = state.next
                if (n > 0) body.append(',')
                // Marker layout follows the six-number event form: kind 7, reason, count, two
                // zeros, then the time.
                body.append(7).append(',').append(reason).append(',').append(count).append(",0,0,")
                appendMillis(body, newestAt)
                n++
                lost[reason] += count
                state.lost += count
                state.next = end
            }

            // Segments go in sequence order so each one is compared with the next value the
            // previous segment left.
            for (segment in (byLane[lane] ?: emptyList<JsonNode>()).sortedBy { it.path("seq").asLong() }) {
                val seq = segment.path("seq").asLong()
                val events = segment.path("events")
                val values = segment.path("values")
                val count = events.size() / 6
                var offset = 0
                if (seq > state.next) lostMarker(seq)
                else if (seq < state.next) { offset = minOf(count.toLong(), state.next - seq).toInt(); skipped += offset }
                // A segment lying wholly before next adds nothing and leaves next unchanged.
                if (offset == count) continue
                if (firstSeq < 0) firstSeq = seq + offset
                var i = offset
                while (i < count) {
                    val base = i * 6
                    if (n > 0) body.append(',')
                    // A value event's fifth number becomes its index in this
                    // chunk's value table.
                    if (events[base].asInt() == 9) {
                        for (k in 0 until 4) body.append(events[base + k].asLong()).append(',')
                        body.append(valueCount).append(',')
                        if (valueCount > 0) bodyValues.append(',')
                        // The event's original fifth number picks the row; validateEvents has
                        // already checked that the row exists.
                        appendValueEvent(bodyValues, values[events[base + 4].asInt()])
                        valueCount++
                    } else for (k in 0 until 5) body.append(events[base + k].asLong()).append(',')
                    newestAt = events[base + 5].asDouble()
                    // The sixth number is written through appendMillis and also becomes the time
                    // for any later marker.
                    appendMillis(body, newestAt)
                    n++
                    i++
                }
                state.events += count - offset
                appended += count - offset
                // Next moves to one past the segment's last event.
                state.next = seq + count
            }
            // Events before the producer's next sequence that never arrived are marked lost.
            val lastNext = next[lane]
            // For example, with next 20 and a head of 25, a marker for 5 events brings next to 25.
            if (lastNext != null && lastNext > state.next) lostMarker(lastNext)
            if (n > 0) {
                val wrapped = StringBuilder(body.length + 160).append("{\"connection\":\"").append(connection)
                    .append("\",\"producer\":").append(quote(producer)).append(",\"generation\":").append(generation)
                    .append(",\"lane\":").append(lane).append(",\"seq\":").append(firstSeq).append(",\"at\":").append(at)
                    .append(",\"events\":[").append(body).append("]")
                // values only for a non-empty table.
                if (valueCount > 0) wrapped.append(",\"values\":[").append(bodyValues).append("]")
                wrapped.append("}")
                // The count passed with the bytes is n, which includes marker entries as well as
                // events.
                chunks += ByteChunk(wrapped.toString().toByteArray(), n)
            }
        }
        // A missing or non-boolean final reads as false.
        return ChunkBatch(chunks, appended, skipped, lost[1], lost[2], lost[3], lost[4], batch.path("final").asBoolean(false))
    }

    // Returns the first problem in a segment's events, or null. A kind-9 event
    // must point at a [type, label(, number)] entry of the values table.
    private fun validateEvents(events: JsonNode, values: JsonNode): String? {
        // The caller has already checked that the size is a multiple of six, so i + k stays in
        // range.
        var i = 0
        while (i < events.size()) {
            for (k in 0..5) if (!events[i + k].isNumber) return "an event that is not numbers"
            if (!EventKinds.isRecordedKind(events[i].asInt(-1))) return "an event of a kind recorders do not send"
            // Positions 1 to 4 must not be negative; the kind at position 0 was checked on the
            // line before.
            for (k in 1..4) if (events[i + k].asLong(-1) < 0) return "an event with a negative number"
            val ms = events[i + 5].asDouble(); if (ms.isNaN() || ms.isInfinite()) return "an event without a time"
            if (events[i].asInt() == 9) {
                // A negative or out-of-range index gives a missing node, which is not an array, so
                // the event is rejected.
                val row = values.path(events[i + 4].asInt(-1))
                if (!row.isArray || row.size() !in 2..3 || !row[0].isString || !row[1].isString) return "a value event without its value"
            }
            i += 6
        }
        return null
    }

    // Compact value row into the file's value table: [type, label(, number)].
    // A label over 2000 characters is cut; the number is then the given one or the original length.
    private fun appendValueEvent(out: StringBuilder, value: JsonNode) {
        val type = value[0].asString(); val label = value[1].asString()
        // A non-integral third entry is dropped.
        val number = value.path(2).takeIf { it.isIntegralNumber }?.asLong()
        // A type over 200 characters is cut, with an ellipsis added.
        out.append('[').append(quote(if (type.length > 200) "${type.take(200)}…" else type)).append(',')
        // For example, a 2500-character label with no number is written cut, with 2500 as its
        // third entry.
        if (label.length > 2000) out.append(quote(label.take(2000) + "…")).append(',').append(number ?: label.length)
        else { out.append(quote(label)); if (number != null) out.append(',').append(number) }
        out.append(']')
    }

    private fun appendMillis(out: StringBuilder, milliseconds: Double) {
        // Rounds to thousandths, so 1234.5678 becomes 1234568 and is written as 1234.568; 12.5 is
        // written as 12.5 because trailing zeros are trimmed.
        val value = Math.round(milliseconds * 1000)
        // The sign is written on its own, so -0.5 comes out as -0.5 rather than losing the minus
        // sign on a zero whole part.
        if (value < 0) out.append('-')
        val absolute = if (value < 0) -value else value
        out.append(absolute / 1000)
        val fraction = (absolute % 1000).toInt()
        if (fraction != 0) out.append('.').append(fraction.toString().padStart(3, '0').trimEnd('0'))
    }

    private fun quote(value: String): String = Json.write(value)
}
