/*
 * Tracks producer lanes and the recording sessions that run on them, and turns each session's
 * state into response snapshots. A stop request resolves a caller's deferred response in one of
 * three ways: right away, once every expected producer acknowledges, or after a timed fallback
 * that goes through the command queue. Each change first caches a fresh `RecordingResponse` in the
 * session's `responseFlow`. Only then does `publishState` rebuild the list from those cached
 * values, so the snapshot must come before the publish. The lane map, session list and byte
 * counter are plain collections that these methods share.
 */
package app.recorder

import com.altatix.client.Json
import com.altatix.client.response.RecorderProducerResponse
import com.altatix.client.response.RecordingLaneResponse
import com.altatix.client.response.RecordingLossResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.RecordingsResponse
import com.altatix.tracer.recording.CollectorEndpoint
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Owns producer connections and recording sessions.
 */
class RecordingManager(
    private val store: TraceTransferClient,
    private val dataDir: Path?,
    private val clock: () -> Long,
) : RecordingClient, TraceEventListener {
    /**
     * The `SupervisorJob` keeps one failing stop timer from cancelling the other coroutines in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Starts empty at revision 0 and is replaced whole on every `publishState`.
     */
    private val mutableRecordings = MutableStateFlow(RecordingsResponse(emptyList(), 0))
    private val internalSessions = ConcurrentHashMap<String, RecordingSession>()
    /**
     * A linked map, so lanes are visited in the order they connected.
     */
    private val connections = linkedMapOf<String, ProducerState>()
    /**
     * Sessions are kept in start order, and `publishState` reverses them so the newest comes
     * first.
     */
    private val activeSessions = ArrayList<RecordingSession>()
    private var endpoint: CollectorEndpoint? = null
    private var bytesUsed = 0L
    private var revision = 0L

    /**
     * Answers a stop request: it completes `deferred` with the final snapshot or queues it on the
     * session until `stopRecording` runs.
     */
    private suspend fun dispatchState(
        session: RecordingSession,
        deferred: CompletableDeferred<RecordingResponse>,
    ) {
        when (session.state) {
            "stopping" -> session.pendingResponses += deferred
            "waiting" -> {
                // If there is no label, there is no message. A label with at least one event
                // counts as complete; for example, label set and `eventCount` 3 gives "complete"
                // with "The run ended.", and any other case gives "incomplete".
                val message = when {
                    session.label == null -> null
                    session.eventCount > 0 -> "The run ended."
                    else -> "The run ended before its recorder reported a line."
                }
                stopRecording(
                    session,
                    if (session.label == null || session.eventCount <= 0) "incomplete" else "complete",
                    message,
                )
                deferred.complete(session.responseFlow.value)
            }
            "stopped", "discarded" -> deferred.complete(session.responseFlow.value)
            else -> {
                // The deferred is queued before the stop begins, so even the immediate stop below
                // completes it through `pendingResponses`.
                session.pendingResponses += deferred
                session.state = "stopping"
                // Acknowledgements are counted afresh for this stop, and the control message sent
                // next reports `recording` false because the state is now "stopping".
                session.seenKeys.clear()
                publishControl(session)
                snapshotRecording(session)
                // If no producer is expected, `containsAll` of an empty list is true, so the stop
                // finishes at once.
                if (allProducersAcked(session)) {
                    stopRecording(session, "complete")
                } else {
                    // Give producers time to acknowledge before the stop is forced through the command queue.
                    session.job = scope.launch {
                        delay(timeoutMillis)
                        // The forced stop runs as a queued task and checks the state again,
                        // because an acknowledgement may already have finished the session;
                        // `stopRecording` also cancels this job.
                        if (!closed.get()) commands.trySend(Command2.Task({}, {
                            if (session.state == "stopping") stopRecording(session, "incomplete")
                        }))
                    }
                }
            }
        }
    }

    private fun allProducersAcked(session: RecordingSession): Boolean {
        // Which producers must acknowledge: every connected producer when the lane covers all of
        // them, otherwise only `detail`, and only if it is connected. For example, producers a
        // (connected) and b (disconnected) give [a].
        val expected = if (session.lane.allProducers) {
            session.lane.producers.values.filter { it.connected }.map { it.id }
        } else {
            listOfNotNull(
                session.detail?.takeIf { key ->
                    session.lane.producers[key]?.connected == true
                },
            )
        }
        return session.seenKeys.containsAll(expected)
    }

    private fun stopRecording(
        session: RecordingSession,
        tail: String?,
        reason: String? = null,
        withMessage: Boolean = false,
    ) {
        // Stopping twice does nothing, so pending responses are completed exactly once.
        if (session.state == "stopped" || session.state == "discarded") return
        session.job?.cancel()
        session.state = "stopped"
        session.tail = tail
        session.endedAt = clock()
        // An existing reason stays unless a new one is given.
        reason?.let { session.reason = it }
        if (withMessage) {
            session.clock.stopWith(reason ?: "The recording ended.")
        } else {
            session.clock.stop()
        }
        val response = snapshotRecording(session)
        session.pendingResponses.forEach { it.complete(response) }
        session.pendingResponses.clear()
        publishState()
    }

    /**
     * A null control message is sent only when no stop control is already in flight.
     */
    private suspend fun discardRecording(session: RecordingSession) {
        if (session.isActive && session.state != "stopping") sendControlMessage(session.lane, null)
        stopRecording(session, null)
        // Set after `stopRecording`, which would return early on a session already marked
        // discarded.
        session.state = "discarded"
        session.queue.close()
        session.queue.release()
        snapshotRecording(session)
        activeSessions.remove(session)
        internalSessions.remove(session.sessionId)
        removeOrphanedLanes()
    }

    private fun removeOrphanedLanes() {
        // A lane closes only when it is suspended and no active session holds it. `filter` makes a
        // copy first, so `closeLane` can remove entries from `connections` safely.
        connections.values
            .filter { lane -> lane.suspended && activeSessions.none { it.laneSet.contains(lane) } }
            .forEach(::closeLane)
    }

    private fun closeLane(lane: ProducerState) {
        connections.remove(lane.key)
        lane.channel.close()
        // Releases the lane's share of the byte total.
        bytesUsed -= lane.byteCount
    }

    private fun suspendLane(key: String, message: String) {
        // An unknown key is ignored. The lane's producers are reset to default ids and
        // generations.
        val lane = connections[key] ?: return
        lane.suspended = true
        lane.channel.close()
        lane.producers.replaceAll { id, producer -> producer.withDefaults(id) }
        // A stopping session is finished as incomplete, since its producers can no longer
        // acknowledge. Any other active session on this lane waits for the lane to come back.
        activeSessions.filter { it.lane === lane && it.isActive }.forEach { session ->
            if (session.state == "stopping") stopRecording(session, "incomplete")
            else {
                session.state = "waiting"
                session.reason = if (session.label != null) {
                    "Waiting for the run's next process."
                } else {
                    "$message Start it again the same way to keep recording."
                }
                snapshotRecording(session)
            }
        }
        removeOrphanedLanes()
        publishState()
    }

    private fun shutdown(reason: String) {
        endpoint = null
        // Any error while deleting the file is ignored, so shutdown always goes on.
        runCatching { dataDir?.let { Files.deleteIfExists(it.resolve("tracer/recorder.json")) } }
        // Copied to a list before looping over `connections`.
        connections.values.toList().forEach { lane ->
            lane.suspended = true
            lane.channel.close()
            lane.producers.replaceAll { id, producer -> producer.normalize(id) }
        }
        // Every active session ends incomplete, and `reason` is passed to its clock.
        activeSessions.filter { it.isActive }.forEach {
            stopRecording(it, "incomplete", reason, withMessage = true)
        }
        removeOrphanedLanes()
        publishState()
    }

    private fun publishControl(session: RecordingSession) {
        sendControlMessage(session.lane, session)
    }

    private fun sendControlMessage(lane: ProducerState, session: RecordingSession?) {
        // A suspended lane's channel is closed, so nothing is sent.
        if (lane.suspended) return
        // With no session, the message tells producers that nothing is recording and none are
        // selected.
        val message = if (session == null) {
            """{"type":"control","session":null,"epoch":0,"recording":false,"producers":[],"all":false}"""
        } else {
            buildString {
                append("""{"type":"control","session":""")
                append(Json.write(session.sessionId))
                append(""","epoch":""")
                append(session.epoch)
                append(""","recording":""")
                append(session.state == "recording")
                append(""","producers":""")
                append(Json.write(listOfNotNull(session.detail)))
                append(""","all":""")
                append(lane.allProducers)
                append('}')
            }
        }
        // `trySend` does not suspend, and its result is not checked.
        lane.channel.trySend(message)
    }

    /**
     * Builds the response from the queue's log stats and the session's counters. It also stores
     * the response in `responseFlow`, which is where callers and `publishState` read it.
     */
    private fun snapshotRecording(session: RecordingSession): RecordingResponse {
        val stats = session.queue.logStats
        return RecordingResponse(
            recordingId = session.sessionId,
            state = session.state,
            reason = session.reason,
            target = session.lane.toTargetResponse(session),
            control = session.epoch,
            startedAt = session.startedAt,
            endedAt = session.endedAt,
            first = stats.start,
            last = stats.end,
            events = session.eventCount,
            bytes = stats.bytes,
            cap = session.capacity,
            tail = stats.evicted,
            loss = RecordingLossResponse(
                overflow = session.overflowCount,
                reported = session.collectorCount,
                unreported = session.unreportedCount,
                lane = session.laneCount,
                capacity = session.rejectedCount,
                flush = session.flushedCount,
                duplicate = session.duplicateCount,
            ),
            lanes = session.buffer.states().map {
                // One entry for each buffer state.
                RecordingLaneResponse(it.connection, it.producer, it.generation, it.lane, it.laneId, it.next, it.events, it.lost)
            },
            label = session.label,
            completedAt = session.lastBatchAt,
            log = session.tail,
            parent = session.parentId,
        ).also { session.responseFlow.value = it }
    }

    private fun publishState() {
        mutableRecordings.value = RecordingsResponse(
            sessionRecordings = activeSessions.asReversed().map { it.responseFlow.value },
            producers = connections.values.count { !it.suspended },
            revision = ++revision,
        )
    }

    internal companion object
}

private fun RecorderProducerResponse.normalize(producerKey: String): RecorderProducerResponse = withDefaults(producerKey)

/**
 * An empty id is replaced with the key, and the generation is raised to at least 1; for example,
 * generation 0 becomes 1.
 */
private fun RecorderProducerResponse.withDefaults(producerKey: String): RecorderProducerResponse =
    copy(id = id.ifEmpty { producerKey }, generation = generation.coerceAtLeast(1))
