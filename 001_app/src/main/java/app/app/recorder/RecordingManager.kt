/*
 * Tracks producer connections that report through JSON payloads, and the recording sessions bound
 * to them. registerSession stores a ProducerState, wakes any coroutine awaiting that process id,
 * and attaches the producer to a waiting session whose tag or root matches. updateProducer and
 * updateSummary refresh per-connection state and re-snapshot the owning session. applyBatch checks
 * the session id, epoch and selected producer before decoding a batch into the session's chunk
 * log. beginRecording stops every active session, evicts old finished ones, then creates the new
 * one; sessions is a ConcurrentHashMap while the other collections are plain ones.
 */
package app.recorder

import com.altatix.client.response.RecorderProducerResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.eventlog.LogLimits
import com.altatix.notification.Link
import com.altatix.notification.Work
import com.altatix.tracer.recording.RecorderArtifacts
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tools.jackson.databind.JsonNode

class RecordingManager(
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    private val store: TraceTransferClient,
    private val executionTracer: ExecutionTracer,
    private val maxQueueBytes: Long,
    private val maxChunkBytes: Long,
    private val pathProvider: () -> Path?,
    private val artifacts: RecorderArtifacts,
) : RecordingClient, TraceEventListener {
    /**
     * Keyed by recording id such as "r1"; entries are added by beginRecording.
     */
    private val sessions = ConcurrentHashMap<String, RecordingSession>()

    /**
     * Sessions in creation order, so eviction and findRecording always take the earliest match.
     */
    private val active = ArrayList<RecordingSession>()

    /**
     * Keyed by connectionId; re-registering an id replaces the state but keeps its original
     * position in iteration order.
     */
    private val connections = linkedMapOf<String, ProducerState>()

    /**
     * Keyed by process id; registerSession removes and completes at most one waiter per
     * registration.
     */
    private val waiters = HashMap<Long, CompletableDeferred<ProducerState>>()

    private var recordingIdSeq = 0

    /**
     * Shared byte total of cached artifacts across all connections, checked against maxChunkBytes.
     */
    private var bytesUsed = 0L

    private suspend fun registerSession(
        connectionId: String,
        payload: JsonNode,
    ) {
        // Missing fields fall back to empty strings, pid 0 and a null note, so registration never
        // fails on sparse payloads.
        val kind = payload.path("kind").asString("")
        val name = payload.path("name").asString("").ifEmpty { "program" }
        val root = payload.path("root").asString("")
        val urls = payload.path("urls").mapNotNull { it.asString(null) }
        val pid = payload.path("pid").asLong(0L)
        val runtime = payload.path("runtime").asString("")
        val protocol = payload.path("version").asString("")
        val supports = payload.path("capabilities").mapNotNull { it.asString(null) }
        val note: String? = payload.path("note").asString(null)

        val connectedAt = clock()
        // The tag is cut to 80 characters, and an empty tag becomes null.
        val rawSessionId = payload.path("tag").asString("").take(80).ifEmpty { null }
        val producer = ProducerState(
            connectionId,
            kind,
            name,
            root,
            urls,
            pid,
            runtime,
            protocol,
            supports,
            note,
            connectedAt,
            rawSessionId,
        )

        connections[connectionId] = producer
        // submit runs in its own coroutine, so registration goes on without waiting for it.
        scope.launch {
            producer.submit()
        }

        waiters.remove(producer.pid())?.complete(producer)

        // Attaches to the first waiting session whose awaited tag equals this producer's tag, or
        // whose non-null awaited root equals its root.
        val pendingSession = active.firstOrNull {
            it.state() == "waiting" &&
                (it.awaitedTag() == producer.tag() || (it.awaitedRoot() != null && it.awaitedRoot() == producer.root()))
        }
        if (pendingSession != null) {
            pendingSession.setOwner(producer)
            pendingSession.attachedProducers().add(producer)
            pendingSession.setState("recording")
            pendingSession.setStatusMessage(null)
            // A single-producer connection needs no selection, and applyBatch skips the producer
            // check for it.
            if (producer.isSingleProducer()) pendingSession.setSelectedProducer(null)

            publishControl(pendingSession)
            snapshotRecording(pendingSession)
        } else {
            // With no waiting session matched, the producer gets a control message with a null
            // target.
            sendControlMessage(producer, null)
        }
        publishState()
    }

    private suspend fun updateProducer(
        connection: ProducerState,
        payload: JsonNode,
    ) {
        val id = payload.path("producer").asString("").take(80)
        // Known ids are always updated, but a new id is ignored once 32 are tracked; an empty id
        // is always ignored.
        if (id.isEmpty() || (id !in connection.producers() && connection.producers().size >= 32)) return

        // Only the literal "gone" marks a producer disconnected, and a missing state counts as
        // connected.
        val connected = payload.path("state").asString("connected") != "gone"

        val previous = connection.producers()[id]
        // Absent fields keep their previous values; joinedAt is fixed at first sight, so later
        // reports never move it.
        connection.producers()[id] = RecorderProducerResponse(
            id,
            payload.path("generation").asInt(previous?.generation ?: 0),
            payload.path("title").asString(previous?.title ?: "").take(200),
            payload.path("url").asString(previous?.url ?: "").take(500),
            connected,
            false,
            previous?.joinedAt ?: clock(),
        )

        val session = findRecording(connection)

        // The first connected producer reported to a multi-producer session with no selection
        // becomes the selected one.
        if (session != null && !connection.isSingleProducer() && session.selectedProducer() == null && connected) {
            session.setSelectedProducer(id)
            publishControl(session)
        }

        if (session != null) snapshotRecording(session)

        publishState()
    }

    private fun updateSummary(
        connection: ProducerState,
        payload: JsonNode,
    ) {

        val refused = payload.path("refusedCount").asInt(0)

        val isJvm = connection.runtime() == "jvm"
        // The unit keeps only letters and spaces, up to 24 characters, and defaults to "classes"
        // on jvm and "files" otherwise.
        val unit = payload.path("unit").asString("")
            .filter { it.isLetter() || it == ' ' }.take(24)
            .ifEmpty { if (isJvm) "classes" else "files" }

        // Example: instrumented 12 on jvm with no unit, refusedCount 2, first refused class
        // "a.b.Foo" with reason "x" gives "12 classes recorded, 2 left as they were (Foo: x)".
        val text = buildString {
            append(payload.path("instrumented").asInt(0)).append(' ').append(unit)
            append(" recorded")
            if (refused > 0) {
                append(", ").append(refused).append(" left as they were")
                payload.path("refused").firstOrNull()?.let { entry ->
                    val name = entry.path("file").asString(null)?.substringAfterLast('/')
                        ?: entry.path("class").asString("").let {
                            if (isJvm) {
                                it.substringAfterLast('.')
                            } else {
                                it.substringAfterLast('/')
                            }
                        }
                    append(" (").append(name.take(60)).append(": ")
                    append(entry.path("reason").asString("").take(120)).append(')')
                }
            }

            payload.path("note").asString(null)?.takeIf { it.isNotBlank() }
                ?.let { append(". ").append(it.take(200)) }
        }

        // An unchanged summary returns early, skipping the snapshot and state publish.
        if (text == connection.summary()) return

        connection.setSummary(text)
        findRecording(connection)?.let(::snapshotRecording)
        publishState()
    }

    private fun putCachedArtifact(connection: ProducerState, artifact: SourceSnapshot) {

        val previousSize = connection.artifacts()[artifact.key()]?.size() ?: 0L

        // The budget replaces any entry with the same key. Example: bytesUsed 900, previous 100,
        // new 300, limit 1000 gives 1100, so the content is dropped.
        if (bytesUsed - previousSize + artifact.size() > maxChunkBytes) artifact.dropContent()

        // The check runs again after dropContent. If it still fails, nothing is stored and the
        // previous entry stays.
        if (bytesUsed - previousSize + artifact.size() > maxChunkBytes) return

        connection.artifacts()[artifact.key()] = artifact

        // Adding the size difference keeps both totals exact, and it is negative when the new
        // artifact is smaller.
        connection.setArtifactBytes(connection.artifactBytes() + (artifact.size() - previousSize))

        bytesUsed += artifact.size() - previousSize
    }

    private fun applyBatch(
        connection: ProducerState,
        payload: JsonNode,
        binary: Boolean,
    ) {
        val session = findRecording(connection) ?: return

        // Only recording and stopping sessions accept batches.
        val live = session.state() == "recording" || session.state() == "stopping"

        // Holds the payload's producer field. It is compared with the selected producer and later
        // marked finished.
        val sessionId = payload.path("producer").asString("")

        // A batch failing any check is counted as stale and never decoded.
        if (
            !live ||
            payload.path("session").asString("") != session.sessionId() ||
            payload.path("epoch").asInt(-1) != session.epoch() ||
            !connection.isSingleProducer() && sessionId != session.selectedProducer()
        ) {
            session.setStaleBatches(session.staleBatches() + 1)
            snapshotRecording(session)
            return
        }

        val batch = session.decoder().decode(
                connection.connectionId(),
                payload,
                clock(),
                binary,
            )
        // A decode error counts the batch as failed and appends nothing.
        if (batch.error() != null) {
            session.setFailedBatches(session.failedBatches() + 1)
            snapshotRecording(session)
            return
        }

        batch.chunks().forEach { chunk ->
            session.chunkLog().append(chunk, chunk.sequence(), chunk.data().size)
        }
        session.setEventCount(session.eventCount() + batch.eventCount())
        session.setDroppedCount(session.droppedCount() + batch.droppedCount())
        session.setCallCount(session.callCount() + batch.callCount())
        session.setReturnCount(session.returnCount() + batch.returnCount())
        session.setThrowCount(session.throwCount() + batch.throwCount())
        session.setLineCount(session.lineCount() + batch.lineCount())
        session.setLastBatchAt(clock())
        // An end batch while stopping marks this producer finished, and the session completes once
        // allProducersAcked holds.
        if (batch.isEnd() && session.state() == "stopping") {
            session.finishedProducers().add(sessionId)
            if (allProducersAcked(session)) stopRecording(session, "complete")
        }
        snapshotRecording(session)
    }

    /**
     * Owner match is by identity, so a new ProducerState registered under the same connectionId
     * does not find the old session.
     */
    private fun findRecording(connection: ProducerState): RecordingSession? = active.firstOrNull { it.owner() === connection && it.isActive() }

    private suspend fun obtainRecording(connection: ProducerState): RecordingResponse {

        // Only a session already recording is reused; a waiting or stopping one leads to
        // beginRecording, which stops it.
        findRecording(connection)?.let { existing ->
            if (existing.state() == "recording") {
                return existing.response().value
            }
        }

        return beginRecording(connection, null)
    }

    private suspend fun beginRecording(connection: ProducerState, autoStartFor: String?): RecordingResponse {

        // Every active session is stopped; one already stopping gets no further control message.
        for (other in active.filter { it.isActive() }) {
            if (other.state() != "stopping") {
                sendControlMessage(other.owner(), null)
            }
            stopRecording(other, null, "Stopped: another recording began.")
        }

        // Evict finished recordings while the count or memory budget would be exceeded.
        while (active.size >= 4 || active.sumOf { it.chunkLog().usage().bytes } + maxQueueBytes + 16 * 1024 * 1024 > 128 * 1024 * 1024) {
            // Example: with 90 MiB of logs and maxQueueBytes 32 MiB, 90+32+16 exceeds 128, so the
            // oldest finished session goes. The loop stops when none is finished, even if still
            // over budget.
            val finished = active.firstOrNull { !it.isActive() } ?: break
            evictRecording(finished)
        }

        // The first recording is "r1", then "r2", and so on.
        recordingIdSeq++
        val id = "r$recordingIdSeq"
        val path = pathProvider()?.toString()
        val session = RecordingSession(
            id,
            connection,
            path,
            clock(),
            ChunkLog(LogLimits(maxQueueBytes)),
            maxQueueBytes,
            if (autoStartFor == null) {
                // Only manual starts open tracer work; auto-start sessions get a detached handle.
                executionTracer.begin(
                    Work(
                        "execution-recording",
                        "Execution recording",
                        path,
                        Link(EXECUTION_LINK.view, mapOf("recording" to id)),
                    ),
                )
            } else {
                WorkHandle.detached()
            },
            RecordingResponse(
                id = id,
                state = if (autoStartFor == null) "recording" else "waiting",
                target = sendControlMessage(connection),
                generation = 1,
                startedAt = clock(),
            ),
            autoStartFor,
        )
        // Auto-start sessions wait until registerSession attaches a producer with a matching tag
        // or root.
        if (autoStartFor != null) {
            session.setState("waiting")
            session.setStatusMessage("Waiting for the run to start.")
        }

        if (!connection.isSingleProducer()) {
            // Picks the connected producer with the latest joinedAt; reversing first makes ties go
            // to the one inserted last.
            session.setSelectedProducer(
                connection.producers().values.filter { it.connected }.reversed().maxByOrNull { it.joinedAt }?.id,
            )
        }

        active.add(session)
        sessions[id] = session
        // Waiting sessions publish control later, when a producer attaches in registerSession.
        if (autoStartFor == null) publishControl(session)
        // The snapshot is taken before publishState runs, and that snapshot is returned.
        return snapshotRecording(session).also { publishState() }
    }

    companion object {
        private val EXECUTION_LINK = Link("execution")
    }
}
