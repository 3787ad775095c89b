package app.recorder

import com.altatix.client.Json
import com.altatix.client.request.RecordingStartRequest
import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecorderProducerResponse
import com.altatix.client.response.RecorderTargetResponse
import com.altatix.client.response.RecordingLaneResponse
import com.altatix.client.response.RecordingLossResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.RecordingTargetsResponse
import com.altatix.client.response.RecordingsResponse
import com.altatix.eventlog.EventLog
import com.altatix.eventlog.LogLimits
import com.altatix.notification.Link
import com.altatix.notification.Work
import com.altatix.tracer.recording.ArmedRecording
import com.altatix.tracer.recording.CollectorEndpoint
import com.altatix.tracer.recording.RecorderArtifacts
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.databind.JsonNode

/*
 * RecordingManager turns trace events, status updates and messages from the TraceTransferClient it
 * listens to into commands on one unbounded channel. A single coroutine drains that channel in
 * order, so ingest, attach, drop and submitted tasks never run at the same time. Callers use
 * submitAndAwait to run work on that worker and suspend until it returns a result. Queued batch
 * events are counted, and new batches are dropped once 64 are waiting. closeRecorder is registered
 * to run when the worker job completes.
 */
/**
 * Owns producer connections and recording sessions.
 */
class RecordingManager(
    internal val store: TraceTransferClient,
    private val pathProvider: () -> Path,
    private val sourceFilesProvider: () -> List<String>,
    private val executionTracer: ExecutionTracer = ExecutionTracer.create(),
    private val dataDir: Path? = null,
    tempDir: Path = RecorderArtifacts.tempDirectory(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    /**
     * The `SupervisorJob` keeps one failing stop timer from cancelling the other coroutines in
     * this scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val maxQueueBytes: Long = 64L shl 20,
    private val maxChunkBytes: Long = 16L shl 20,
    private val flushIntervalMs: Long = 1_000,
    private val timeoutMillis: Long = 20_000,
    artifactReader: ((String) -> ByteArray)? = null,
) : RecordingClient, TraceEventListener {
    private val artifacts = when {
        artifactReader == null -> RecorderArtifacts(tempDir)
        else -> RecorderArtifacts(tempDir, artifactReader)
    }
    private val sourceResolver = SourceResolver(pathProvider, FrameResolver(pathProvider, sourceFilesProvider))
    // With unlimited capacity, trySend never fails for lack of room; it fails only once the
    // channel is closed.
    private val commands = Channel<Command>(Channel.UNLIMITED)
    // Batch events waiting in the queue; at most 64 are held before further batches are dropped.
    private val pendingBatches = AtomicInteger(); private val closed = AtomicBoolean(false)
    // Counts batch events rejected by the 64-batch cap in onEvent.
    private val droppedBatches = AtomicInteger()
    /**
     * Keyed by recording id such as "r1"; entries are added by beginRecording.
     */
    private val sessionsById = ConcurrentHashMap<String, RecordingSession>()
    /**
     * Starts empty at revision 0 and is replaced whole on every `publishState`.
     */
    private val observable = MutableStateFlow(RecordingsResponse(emptyList()))
    // recordingsFlow is read when this is called rather than at construction, so declaring it
    // further down works.
    override val recordings: StateFlow<RecordingsResponse> get() = recordingsFlow
    /**
     * connections, activeSessions and pendingResults are plain, non-thread-safe collections, while
     * sessions, pendingBatches and closed use concurrent types.
     */
    /**
     * A linked map, so lanes are visited in the order they connected.
     */
    /**
     * Keyed by connectionId; re-registering an id replaces the state but keeps its original
     * position in iteration order.
     */
    internal val connections = linkedMapOf<String, ProducerState>()
    /**
     * Sessions are kept in start order, and `publishState` reverses them so the newest comes
     * first.
     */
    /**
     * Sessions in creation order, so eviction and findRecording always take the earliest match.
     */
    private val activeSessions = ArrayList<RecordingSession>()
    /**
     * Keyed by process id; registerSession removes and completes at most one waiter per
     * registration.
     */
    internal val pendingResults = hashMapOf<Long, CompletableDeferred<ProducerState>>()
    private var recordingIdSeq: Int = 0
    private var nextRequestId: Long = 0L
    private var collectorEndpoint: CollectorEndpoint? = null
    private var revision: Long = 0L

    /**
     * Shared byte total of cached artifacts across all connections, checked against maxChunkBytes.
     */
    private var bytesUsed = 0L
    private val recordingsFlow: StateFlow<RecordingsResponse> = observable
    init {
        store.addListener(this)
        // A single worker drains the command queue so all state changes happen one at a time.
        scope.launch {
            for (command in commands) {
                // CancellationException is rethrown so that cancelling the scope ends the loop.
                // Any other exception is logged, with its message cut to 200 characters, and the
                // loop goes on to the next command.
                try {
                    // The finally block lowers the pending count for batch ingests even if
                    // handleIngest throws, so the counter keeps matching the queue.
                    when (command) {
                        is Command.Ingest -> try { handleIngest(command) } finally { if (command.isBatch) pendingBatches.decrementAndGet() }
                        is Command.Attach -> attachRecording(command.connectionId, command.reason)
                        is Command.Drop -> shutdown(command.reason)
                        is Command.Task -> command.onRun()
                    }
                } catch (cancelled: CancellationException) { throw cancelled }
                catch (error: Exception) { System.err.println("Execution recorder: ${error::class.simpleName}: ${error.message?.take(200)}") }
            }
        }.invokeOnCompletion(::closeRecorder)
    }


    override fun onEvent(connectionId: String, dropped: Int, payload: JsonNode) {
        if (closed.get()) return
        // A missing or non-text type becomes an empty string, so only an explicit "batch" counts
        // toward the cap.
        val batch = payload.path("type").asString("") == "batch"
        // With 64 already pending, the increment gives 65, so it is undone and the batch is
        // counted as dropped.
        if (batch && pendingBatches.incrementAndGet() > 64) { pendingBatches.decrementAndGet(); droppedBatches.incrementAndGet(); return }
        val queued = commands.trySend(Command.Ingest(connectionId, dropped, payload, batch)).isSuccess
        // A failed send never reaches the worker, so the slot reserved above is given back here.
        if (!queued && batch) pendingBatches.decrementAndGet()
    }
    // Status updates and messages bypass the batch cap and are ignored once closed is set.
    override fun onStatus(connectionId: String, reason: String) { if (!closed.get()) commands.trySend(Command.Attach(connectionId, reason)) }; override fun onMessage(reason: String) { if (!closed.get()) commands.trySend(Command.Drop(reason)) }

    private suspend fun <T> submitAndAwait(block: suspend () -> T): T {
        if (closed.get()) throw TraceException(503, "The execution recorder is closed.")
        // The Task carries a callback for failing the result, alongside the block, which completes
        // the result on the worker.
        val result = CompletableDeferred<T>(); val accepted = commands.trySend(Command.Task({ failDeferred(result, it) }) { DeferredCompleter(result, block).run() })
        // The channel can close between the check above and this send, so a rejected send is
        // reported as closed too.
        if (accepted.isFailure) throw TraceException(503, "The execution recorder is closed.")
        return result.await()
    }

    /*
     * Lists recording targets and arms tagged runs against a trace store. Both public calls first wait
     * for the store's endpoint and connect the collector before doing anything else. Blocking file
     * work runs on the IO dispatcher through runInterruptible, so cancelling the coroutine interrupts
     * it. Endpoint and recording state is touched only inside submitAndAwait blocks.
     */

    override suspend fun listTargets(): RecordingTargetsResponse {
        val endpoint = store.fetchEndpoint()
        connectCollector(endpoint)
        // The packages are read before archiving, so the response reports both the archived
        // result and the exact list it came from.
        val packages = runInterruptible(Dispatchers.IO) { findSourcePackages() }
        val archived = runInterruptible(Dispatchers.IO) { artifacts.launchResponses(endpoint, packages, pathProvider()) }
        return submitAndAwait {
            RecordingTargetsResponse(
                targets = connections.values
                    .filterNot { it.suspended }
                    .map { it.toTargetResponse() },
                archived = archived,
                pending = packages,
            )
        }
    }

    override suspend fun arm(tag: String): ArmedRecording {
        // An empty tag or an 81-character tag throws IllegalArgumentException before the store is
        // contacted.
        require(tag.isNotBlank() && tag.length <= 80) { "A run's tag is 1 to 80 characters." }
        val endpoint = store.fetchEndpoint()
        connectCollector(endpoint)
        val root = pathProvider()
        val producer = ProducerState(
            connectionId = "armed:$tag",
            kind = "run",
            name = tag,
            root = root.toString(),
            urls = emptyList(),
            pid = 0,
            runtime = "",
            version = "",
            emptyList(),
            null,
            clock(),
            tag
        ).apply {
            // The producer is flagged armed before it is passed to startRecording.
            armed = true
        }
        val response = submitAndAwait { beginRecording(producer, tag) }
        // The packages are read only after beginRecording has returned.
        val packages = runInterruptible(Dispatchers.IO) { findSourcePackages() }
        return runInterruptible(Dispatchers.IO) {
            buildArmedRecording(endpoint, tag, root, response, this, packages)
        }
    }

    /*
     * Starts a recording by one of three routes, tried in order: an existing connection, a non-blank
     * URL, or attaching an agent to a local process by pid. For the pid route it connects the
     * collector and resolves the agent path and package filters. It then claims a producer
     * already known for that pid; otherwise it registers a pending attach, asks the store to load the
     * agent with collector options, and waits up to timeoutMillis for the producer to report. A tracer
     * span follows the attach and is ended or failed depending on how it finishes.
     */

    override suspend fun startRecording(request: RecordingStartRequest): RecordingResponse {
        request.connection?.let {
            return submitAndAwait { attachByConnection(it) }
        }
        // A blank URL counts as absent.
        val url = request.url?.trim()?.takeIf { it.isNotEmpty() }
        // Delegates to the overload taking the URL, so the pid fields are ignored whenever a
        // usable URL is given.
        if (url != null) return startRecording(url, request)
        val pid = request.pid
            ?: throw TraceException(400, "Say which program to record.")
        val endpoint = store.fetchEndpoint()
        connectCollector(endpoint)
        val agentPath = runInterruptible(Dispatchers.IO) { artifacts.jvmAgentPath() }
            ?: throw TraceException(503, "The Java agent is not packaged in this build.")
        // Without explicit includes, the packages are read from the open folder.
        val include = request.include.map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty {
            // Runs on the IO dispatcher as interruptible, so cancelling the caller interrupts the
            // blocking folder read instead of waiting for it.
            runInterruptible(Dispatchers.IO) { findSourcePackages() }
        }
        if (include.isEmpty()) {
            throw TraceException(
                400,
                "Say which packages to record (for example com.shop.*): none could be read from the open folder."
            )
        }
        // A producer already known for this pid is claimed without attaching.
        submitAndAwait { lookupProducer(pid) }?.let { producer ->
            return submitAndAwait { obtainRecording(producer) }
        }
        val span = executionTracer.begin(
            Work("execution-attach", "Recorder attach", pathProvider().toString(), executionLink)
        )
        try {
            val deferred = submitAndAwait { DeferredRegistrar(this, pid).register() }
            val result = try {
                val startedAt = request.startedAt ?: 0L
                // Agent options: collector address, token and package filters.
                store.instrument(
                    pid,
                    startedAt,
                    agentPath,
                    "addr=" + endpoint.address + ",token=" + endpoint.token + ",include=" + include.joinToString(";")
                )
                // The deferred completes only when the loaded agent reports back; a timeout yields
                // null here, which becomes a 504 naming the include filters.
                val producer = withTimeoutOrNull(timeoutMillis) { deferred.await() } ?: throw TraceException(
                    504,
                    "The recorder was loaded into that JVM but did not report. It may have no classes matching ${include.joinToString(", ")}."
                )
                submitAndAwait { obtainRecording(producer) }
            } finally {
                // Runs on success, timeout or failure alike, so the pending attach registered for
                // this pid is always completed and cleared.
                submitAndAwait { completeAttach(pid, deferred) }
            }
            span.complete("Recording ${result.target.name}.")
            return result
        } catch (error: CancellationException) {
            span.close()
            throw error
        } catch (error: InterruptedException) {
            span.close()
            throw error
        } catch (error: Throwable) {
            span.fail(ErrorReporter.report(error))
            throw error
        }
    }

    /*
     * Starts a browser recording for a session by combining a trace transfer client, an execution
     * tracer and a series of submitted commands. The start path waits for a collector, connects it
     * and resolves the attach script. It then either reuses a browser session that is found, or
     * opens the URL in a browser and waits on a deferred for the recorder to report. A new attach
     * is tracked by a tracer span, which ends as completed, closed or failed.
     */

    /**
     * Starts a recording for [url]. An existing browser session is reused when one is found;
     * otherwise an attach is begun and the browser recorder is awaited up to [timeoutMillis].
     */
    private suspend fun startRecording(url: String, request: RecordingStartRequest): RecordingResponse {
        val collector: CollectorEndpoint = store.fetchEndpoint()
        connectCollector(collector)

        // The attach script is resolved interruptibly on the IO dispatcher, and a null result
        // stops the start with status 503.
        val attachScript: Path = runInterruptible(Dispatchers.IO) { artifacts.viteAttachPath() }
            ?: throw TraceException(
                503,
                "The browser recorder is not packaged in this build (run pnpm build in deployable/tracer-vite).",
            )
        // Attach to an existing browser session when one is found.
        val existing = submitAndAwait { FindBrowserSession(this, url).find() }
        // Reusing a session returns before any tracer span begins, so only new attaches are
        // tracked.
        if (existing != null) return submitAndAwait { obtainRecording(existing) }
        val span = executionTracer.begin(Work("execution-attach", "Recorder attach", pathProvider().toString(), executionLink))
        try {
            val browserPid = store.openWeb(url, attachScript, pathProvider().toString(), request.pid, request.startedAt)
            val deferred = submitAndAwait { DeferredRegistrar(this, browserPid).register() }
            val response = try {
                // withTimeoutOrNull returns null once timeoutMillis has elapsed, and that null
                // becomes a 504. For example, a value of 30000 waits at most 30 seconds for the
                // deferred.
                val producer = withTimeoutOrNull(timeoutMillis) { deferred.await() }
                    ?: throw TraceException(504, "The browser opened but its recorder did not report.")
                submitAndAwait { obtainRecording(producer) }
            } finally {
                // Because completeAttach sits in finally, it is submitted after success, timeout
                // or failure alike.
                submitAndAwait { completeAttach(browserPid, deferred) }
            }
            span.complete("Recording ${response.target.name}.")
            return response
        } catch (error: Throwable) {
            // Cancellation and interruption close the span instead of failing it, and every error
            // is rethrown once the span is settled.
            if (error is CancellationException || error is InterruptedException) span.close()
            else span.fail(ErrorReporter.report(error))
            throw error
        }
    }

    private suspend fun attachByConnection(connectionId: String): RecordingResponse =
        obtainRecording(connections[connectionId]?.takeUnless { it.suspended } ?: throw TraceException(404, "That program is not connected."))

    private fun lookupProducer(pid: Long): ProducerState? = connections.values.firstOrNull { !it.suspended && it.pid == pid }

    private fun completeAttach(pid: Long, deferred: CompletableDeferred<ProducerState>) {
        if (pendingResults[pid] === deferred) pendingResults.remove(pid)
        deferred.cancel()
    }

    /** A recorder that went away: its recordings wait for it to come back. */
    private fun attachRecording(connectionId: String, reason: String) = suspendLane(connectionId, reason)

    /*
     * RecordingManager serves recording clients from the state it holds. Reads of
     * session state and chunks go straight to the concurrent session map and its flows. Changes to
     * sessions or producer connections run inside blocks handed to submitAndAwait. Incoming producer
     * deliveries are routed by handleIngest according to their "type" field, and close shuts the command
     * channel and cancels the scope.
     */

  // RecordingClient implementation

  override suspend fun getRecording(id: String): RecordingResponse =
    submitAndAwait {
      val recording = requireRecording(id)
      // submitAndAwait hands back this deferred once the block has run; the outer await then waits
      // again until dispatchState fills it.
      val deferred = CompletableDeferred<RecordingResponse>()
      dispatchState(recording, deferred)
      deferred
    }.await()

  override suspend fun cancelRecording(id: String): RecordingResponse =
    submitAndAwait {
      val current = requireRecording(id)
      // Only sessions that are still recording or waiting can be cancelled; any other status gets
      // a 409.
      if (current.state != "recording" && current.state != "waiting") {
        throw TraceException(409, "That recording has stopped.")
      }
      // The epoch is incremented, then queue, buffer and accepted are emptied, leaving accepted
      // holding only the session's own program.
      current.epoch += 1
      current.queue.clear()
      current.buffer.clearSessions()
      current.laneSet.clear()
      current.laneSet.add(current.lane)
      current.finishedProducers.clear()
      // Every counter goes back to zero and lastChunkAt to null before the session is released and
      // described.
      current.events = 0
      current.overflow = 0
      current.collector = 0
      current.unreported = 0
      current.lanes = 0
      current.rejected = 0
      current.flushedCount = 0
      current.duplicates = 0
      current.lastBatchAt = null
      publishControl(current)
      snapshotRecording(current).also { publishState() }
    }

  override suspend fun renameRecording(id: String, tab: String): RecordingResponse =
    submitAndAwait {
      val current = requireRecording(id)
      // Programs recorded whole cannot switch tab, and the tab must already be a key of
      // program.tabs, otherwise a 404 is thrown.
      if (current.lane.isSingleProducer()) {
        throw TraceException(409, "This program is recorded whole.")
      }
      if (!current.lane.producers.containsKey(tab)) {
        throw TraceException(404, "That tab is not connected.")
      }
      current.selectedProducer = tab
      publishControl(current)
      snapshotRecording(current).also { publishState() }
    }

  override suspend fun deleteRecording(id: String) {
    submitAndAwait {
      // An unknown id does nothing here, with no 404, unlike the other calls.
      val recording = sessionsById[id]
      if (recording != null) {
        discardRecording(recording)
        publishState()
      }
    }
  }

  /**
   * Read directly without submitting; an unknown id still throws 404.
   */
  override fun recordingInfo(id: String): RecordingResponse =
    requireRecording(id).responseFlow.value

  override fun latestRecordings(): RecordingsResponse {
    val base = observable.value
    // The base list keeps its order, and each entry is swapped for its session's live state while
    // that session is still in the map.
    return base.copy(
      recordings = base.recordings.map { sessionsById[it.recordingId]?.responseFlow?.value ?: it },
    )
  }

  override fun recordingUpdates(id: String): Flow<RecordingResponse> {
    val current = sessionsById[id] ?: return emptyFlow()
    // takeWhile ends the flow at the first "discarded" value without emitting it; an unknown id
    // gives an empty flow.
    return current.responseFlow.takeWhile { it.state != "discarded" }
  }

  override fun events(id: String, after: Long, limit: Int): ReadResult {
    val recording = requireRecording(id)
    return EventJsonEncoder.encode(recording.queue.read(after, limit))
  }

  override fun eventUpdates(id: String, after: Long, limit: Int): Flow<ReadResult> =
    requireRecording(id).queue.stream(after, limit).map { EventJsonEncoder.encode(it) }

  override suspend fun recordingSource(
    id: String,
    producerId: String,
    version: Int,
    wait: Boolean,
  ): RecordedSourceResponse {
    // Called only for its 404 check; the artifact itself is looked up by producerId and version.
    requireRecording(id)
    val snapshot = submitAndAwait {
      connections[producerId]?.artifacts?.get(version)
    } ?: return RecordedSourceResponse(
      requestId = producerId,
      sourceId = version,
      key = "",
      hashStatus = "missing",
    )
    // Without a cached snapshot the "missing" response above is returned and the source resolver
    // is never called.
    return sourceResolver.buildResponse(producerId, snapshot, wait)
  }

  // Lifecycle

  override fun close() {
    closed.set(true)
    commands.close()
    // A failure while deleting the file is swallowed, so the scope is still cancelled afterwards.
    runCatching { dataDir?.let { Files.deleteIfExists(it.resolve("tracer/recorder.json")) } }
    scope.cancel()
  }

  private fun requireRecording(id: String): RecordingSession =
    sessionsById[id] ?: throw TraceException(404, "That recording is gone.")

  private suspend fun handleIngest(message: Command.Ingest) {
    val payload = message.payload
    val type = payload.path("type").asString("")
    // "hello" is handled before the connection lookup; every other type is dropped for unknown or
    // closed endpoints.
    if (type == "hello") {
      registerSession(message.connectionId, payload)
      return
    }
    val endpoint = connections[message.connectionId] ?: return
    if (endpoint.suspended) return
    // Types not listed here are ignored.
    when (type) {
      "sources" ->
        payload.path("sources").forEach { item ->
          SourceSnapshot.parse(item)?.let { putCachedArtifact(endpoint, it) }
        }
      "producer" -> updateProducer(endpoint, payload)
      "status" -> updateSummary(endpoint, payload)
      "batch" ->
        applyBatch(endpoint, payload, message.dropped > 0 || droppedBatches.getAndSet(0) > 0)
    }
  }


    /*
     * Tracks producer lanes and the recording sessions that run on them, and turns each session's
     * state into response snapshots. A stop request resolves a caller's deferred response in one of
     * three ways: right away, once every expected producer acknowledges, or after a timed fallback
     * that goes through the command queue. Each change first caches a fresh `RecordingResponse` in the
     * session's `responseFlow`. Only then does `publishState` rebuild the list from those cached
     * values, so the snapshot must come before the publish. The lane map, session list and byte
     * counter are plain collections that these methods share.
     */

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
                    session.events > 0 -> "The run ended."
                    else -> "The run ended before its recorder reported a line."
                }
                stopRecording(
                    session,
                    if (session.label == null || session.events <= 0) "incomplete" else "complete",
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
                session.finishedProducers.clear()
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
                        if (!closed.get()) commands.trySend(Command.Task({}, {
                            if (session.state == "stopping") stopRecording(session, "incomplete")
                        }))
                    }
                }
            }
        }
    }

    private fun allProducersAcked(session: RecordingSession): Boolean {
        // Which producers must acknowledge: every connected producer when the lane covers all of
        // them, otherwise only `selectedProducer`, and only if it is connected. For example,
        // producers a (connected) and b (disconnected) give [a].
        val expected = if (session.lane.isSingleProducer()) {
            session.lane.producers.values.filter { it.connected }.map { it.id }
        } else {
            listOfNotNull(
                session.selectedProducer?.takeIf { key ->
                    session.lane.producers[key]?.connected == true
                },
            )
        }
        return session.finishedProducers.containsAll(expected)
    }

    internal fun stopRecording(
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
            session.span.complete(reason ?: "The recording ended.")
        } else {
            session.span.close()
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
        sessionsById.remove(session.sessionId)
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
        connections.remove(lane.connectionId)
        lane.channel.close()
        // Releases the lane's share of the byte total.
        bytesUsed -= lane.artifactBytes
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
        collectorEndpoint = null
        // Any error while deleting the file is ignored, so shutdown always goes on.
        runCatching { dataDir?.let { Files.deleteIfExists(it.resolve("tracer/recorder.json")) } }
        // Copied to a list before looping over `connections`.
        connections.values.toList().forEach { lane ->
            lane.suspended = true
            lane.channel.close()
            lane.producers.replaceAll { id, producer -> producer.normalize(id) }
        }
        // Every active session ends incomplete, and `reason` is passed to its span.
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
                append(Json.write(listOfNotNull(session.selectedProducer)))
                append(""","all":""")
                append(lane.isSingleProducer())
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
            events = session.events,
            bytes = stats.bytes,
            cap = session.capacity,
            evicted = stats.evicted,
            loss = RecordingLossResponse(
                overflow = session.overflow,
                reported = session.collector,
                unreported = session.unreported,
                lane = session.lanes,
                capacity = session.rejected,
                flush = session.flushedCount,
                duplicate = session.duplicates,
            ),
            lanes = session.buffer.sessionList().map {
                // One entry for each buffer state.
                RecordingLaneResponse(it.connection, it.producer, it.generation, it.lane, it.laneName, it.next, it.events, it.lost)
            },
            label = session.label,
            completedAt = session.lastBatchAt,
            tail = session.tail,
            parent = session.awaitedRoot,
        ).also { session.responseFlow.value = it }
    }

    private fun publishState() {
        observable.value = RecordingsResponse(
            recordings = activeSessions.asReversed().map { it.responseFlow.value },
            producers = connections.values.count { !it.suspended },
            revision = ++revision,
        )
    }


    /*
     * Turns producer state into recorder target responses, checks whether a working directory lies
     * inside the current project, and derives package globs from source file paths. The project root
     * and the source file list come from providers that are read on every call, so results follow
     * whatever they currently return. For a collector endpoint, a descriptor is written into the data
     * directory only when the endpoint differs from the recorded one, and the endpoint is recorded
     * after a successful write.
     */
    private fun ProducerState.toTargetResponse(session: RecordingSession? = findRecording(this)) = RecorderTargetResponse(
        id = connectionId,
        kind = kind,
        version = version,
        root = root,
        urls = urls,
        connectedAt = connectedAt,
        name = name,
        runtime = runtime,
        capabilities = capabilities,
        note = listOfNotNull(note?.takeIf { it.isNotBlank() }, summary).joinToString(" · ").takeIf { it.isNotEmpty() },
        isInWorkspace = isWithinProject(root),
        isActive = !suspended,
        pid = pid,
        producers = producers.values.map {
            // A producer is active only while the session is active, and then either every
            // producer is (shared) or only the one whose id equals the session's selected producer.
            it.copy(active = session?.isActive == true && (isSingleProducer() || it.id == session.selectedProducer))
        },
        activeRecordingId = session?.takeIf { it.isActive }?.sessionId,
    )

    private fun isWithinProject(workingDir: String): Boolean {
        val root = pathProvider()
        // Raw and real path forms are both compared, so symlinked roots still match, and a failing
        // toRealPath is dropped.
        val roots = listOfNotNull(root.toString(), runCatching { root.toRealPath().toString() }.getOrNull()).distinct()
        val candidates = listOfNotNull(
            workingDir,
            runCatching { Path.of(workingDir).toRealPath().toString() }.getOrNull(),
        ).distinct()
        // Adding "/" keeps root "/proj" from matching "/proj2"; an empty working directory never
        // matches.
        return workingDir.isNotEmpty() &&
            roots.any { projectRoot -> candidates.any { it == projectRoot || it.startsWith("$projectRoot/") } }
    }

    /**
     * Derives glob patterns covering a project's source packages. Prefers a single
     * package.* when the common package prefix runs at least two segments deep;
     * otherwise emits a glob for the first two segments of each distinct package,
     * at most eight.
     */
    private fun findSourcePackages(): List<String> {
        val packages = runCatching { sourceFilesProvider() }.getOrDefault(emptyList()).mapNotNull { file ->
            val pkgPath = sourcePathRegex.find(file)?.groupValues?.get(1)?.substringBeforeLast('/', "")
            // Files directly under the source root have an empty package and are skipped.
            if (pkgPath.isNullOrEmpty()) null else pkgPath.split('/')
        }.distinct()

        if (packages.isEmpty()) return emptyList()

        var common = packages.first()
        for (pkg in packages) {
            // For example, com/acme/a and com/acme/b narrow to [com, acme], giving "com.acme.*".
            common = common.zip(pkg).takeWhile { it.first == it.second }.map { it.first }
        }
        if (common.size >= 2) {
            return listOf("${common.joinToString(".")}.*")
        }

        // Common prefix too shallow — collect distinct two-segment package groups
        return packages
            .map { pkg -> pkg.take(2).joinToString(".") + ".*" }
            .distinct()
            .take(8)
    }

    private suspend fun connectCollector(endpoint: CollectorEndpoint) {
        val target = dataDir ?: return
        val tracerDir = target.resolve("tracer")
        // Nothing is written when this endpoint is already the recorded one.
        if (submitAndAwait { collectorEndpoint == endpoint }) return
        val mounted = runInterruptible(Dispatchers.IO) { writeDescriptor(tracerDir, endpoint) }
        // The endpoint is recorded only after a successful write, so a failed write is attempted
        // again on the next call.
        if (!mounted) return
        submitAndAwait { collectorEndpoint = endpoint }
    }
    /*
     * Holds the shared recorder state (a command channel, connection and session maps, pending request
     * results and counters) and tears it all down when the recorder closes. The companion object builds an
     * ArmedRecording, joining the collector endpoint's address and token with the paths from
     * RecorderArtifacts into environment variables and agent locations. It also writes recorder.json
     * into a state directory, using a temporary file and a move.
     */

    /**
     * Only Task carries a cancel callback, so when the recorder closes it is the only queued
     * command that gets notified; queued Attach, Ingest and Drop commands are just discarded.
     */
    sealed interface Command {
        class Task(
            val onCancel: (Throwable) -> Unit,
            val onRun: suspend () -> Unit,
        ) : Command

        class Attach(val connectionId: String, val reason: String) : Command

        class Ingest(
            val connectionId: String,
            val dropped: Int,
            val payload: JsonNode,
            val isBatch: Boolean,
        ) : Command

        class Drop(val reason: String) : Command
    }

    // Marks the recorder closed and fails every queued task, pending request and open connection.
    private fun closeRecorder(cause: Throwable?) {
        // The flag is set before the channel is closed and drained, so it already reads true when
        // any queued task's onCancel runs.
        closed.set(true)
        // After close, new sends fail but tryReceive still returns buffered elements; once the
        // channel is empty it fails, getOrNull gives null and the loop breaks.
        commands.close()
        // A single 503 error instance is shared by every cancelled task, request and response
        // below.
        val closedError = TraceException(503, "The execution recorder is closed.")
        while (true) {
            val command = commands.tryReceive().getOrNull() ?: break
            if (command is Command.Task) {
                command.onCancel(closedError)
            }
        }
        // The map is cleared after completion so no later lookup finds an already failed deferred.
        pendingResults.values.forEach { it.completeExceptionally(closedError) }
        pendingResults.clear()
        // Only sessions in activeSessions have their pending responses failed; the sessions map is
        // not touched here.
        activeSessions.forEach { session ->
            session.pendingResponses.forEach { it.completeExceptionally(closedError) }
            session.pendingResponses.clear()
        }
        // Each connection's own command channel is closed but not drained.
        connections.values.forEach { state -> state.channel.close() }
    }

    companion object {
        private val executionLink = Link("execution")
        /**
         * For "module/src/main/kotlin/app/Foo.kt" the group captures "app/Foo.kt", the part of the
         * path below the source root.
         */
        private val sourcePathRegex = Regex("(?:^|/)src/main/(?:java|kotlin)/(.+\\.(?:java|kt))$")

        fun buildArmedRecording(
            endpoint: CollectorEndpoint,
            tag: String?,
            root: Path?,
            response: RecordingResponse,
            manager: RecordingManager,
            include: List<String>,
        ): ArmedRecording {
            // linkedMapOf keeps insertion order, and tag may be null, so the map holds nullable
            // values.
            val environment = linkedMapOf(
                "WTFCODE_TRACE_ADDR" to endpoint.address,
                "WTFCODE_TRACE_TOKEN" to endpoint.token,
                "WTFCODE_TRACE_TAG" to tag,
                "WTFCODE_TRACE_WAIT" to "3000",
                "WTFCODE_TRACE_VALUES" to "1",
            )
            // The root variable is added only when a project root is given.
            root?.let { environment["WTFCODE_TRACE_ROOT"] = it.toString() }
            // Artifact paths that are absent stay null after ?.toString(), while goWrappers always
            // gives a list, possibly empty.
            return ArmedRecording(
                recording = response,
                env = environment,
                agent = manager.artifacts.jvmAgentPath()?.toString(),
                include = include,
                nodeImport = manager.artifacts.nodeRegisterUri(),
                pythonPath = manager.artifacts.pythonRecorderPath()?.toString(),
                goTool = manager.artifacts.goSourcePaths().map(Path::toString),
                lldbDriver = manager.artifacts.lldbDriverPath()?.toString(),
                viteLaunch = manager.artifacts.viteLaunchPath()?.toString(),
            )
        }

        private fun failDeferred(
            request: CompletableDeferred<*>,
            error: Throwable,
        ) {
            request.completeExceptionally(error)
        }

        // Writes the collector endpoint to recorder.json in the state directory via an atomic move.
        private fun writeDescriptor(
            stateDir: Path,
            endpoint: CollectorEndpoint,
        ): Boolean {
            var temporary: Path? = null
            return try {
                Files.createDirectories(stateDir)
                // The temporary file is created in the target directory so the move below stays
                // within one file system, which ATOMIC_MOVE requires.
                temporary = Files.createTempFile(stateDir, "recorder", ".tmp")
                // Permission errors are swallowed, for example UnsupportedOperationException on
                // file systems without POSIX attributes, and the write goes ahead.
                runCatching {
                    Files.setPosixFilePermissions(
                        temporary,
                        PosixFilePermissions.fromString("rw-------"),
                    )
                }
                Files.writeString(
                    temporary,
                    Json.write(
                        mapOf(
                            "addr" to endpoint.address,
                            "token" to endpoint.token,
                            "pid" to ProcessHandle.current().pid(),
                        ),
                    ),
                )
                // Readers see either the previous recorder.json or the complete new one, never a
                // partial write.
                Files.move(
                    temporary,
                    stateDir.resolve("recorder.json"),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
                true
            } catch (e: Exception) {
                // If a failure happens before the temporary file exists, temporary is still null
                // and nothing is deleted; the caller gets false instead of an exception.
                temporary?.let { runCatching { Files.deleteIfExists(it) } }
                false
            }
        }
    }
    /*
     * Tracks producer connections that report through JSON payloads, and the recording sessions bound
     * to them. registerSession stores a ProducerState, wakes any coroutine awaiting that process id,
     * and attaches the producer to a waiting session whose tag or root matches. updateProducer and
     * updateSummary refresh per-connection state and re-snapshot the owning session. applyBatch checks
     * the session id, epoch and selected producer before decoding a batch into the session's chunk
     * log. beginRecording stops every active session, evicts old finished ones, then creates the new
     * one; sessions is a ConcurrentHashMap while the other collections are plain ones.
     */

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
        val version = payload.path("version").asString("")
        val capabilities = payload.path("capabilities").mapNotNull { it.asString(null) }
        val note: String? = payload.path("note").asString(null)

        val connectedAt = clock()
        // The tag is cut to 80 characters, and an empty tag becomes null.
        val tag = payload.path("tag").asString("").take(80).ifEmpty { null }
        val producer = ProducerState(
            connectionId,
            kind,
            name,
            root,
            urls,
            pid,
            runtime,
            version,
            capabilities,
            note,
            connectedAt,
            tag,
        )

        connections[connectionId] = producer
        // submit runs in its own coroutine, so registration goes on without waiting for it.
        scope.launch {
            ForEachSubmitter(this@RecordingManager, producer).sendAll()
        }

        pendingResults.remove(producer.pid)?.complete(producer)

        // Attaches to the first waiting session whose awaited tag equals this producer's tag, or
        // whose non-null awaited root equals its root.
        val pendingSession = activeSessions.firstOrNull {
            it.state == "waiting" &&
                (it.label == producer.tag || (it.awaitedRoot != null && it.awaitedRoot == producer.root))
        }
        if (pendingSession != null) {
            pendingSession.lane = producer
            pendingSession.laneSet.add(producer)
            pendingSession.state = "recording"
            pendingSession.reason = null
            // A single-producer connection needs no selection, and applyBatch skips the producer
            // check for it.
            if (producer.isSingleProducer()) pendingSession.selectedProducer = null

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
        if (id.isEmpty() || (id !in connection.producers && connection.producers.size >= 32)) return

        // Only the literal "gone" marks a producer disconnected, and a missing state counts as
        // connected.
        val connected = payload.path("state").asString("connected") != "gone"

        val previous = connection.producers[id]
        // Absent fields keep their previous values; joinedAt is fixed at first sight, so later
        // reports never move it.
        connection.producers[id] = RecorderProducerResponse(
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
        if (session != null && !connection.isSingleProducer() && session.selectedProducer == null && connected) {
            session.selectedProducer = id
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

        val isJvm = connection.kind == "jvm"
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
        if (text == connection.summary) return

        connection.summary = text
        findRecording(connection)?.let(::snapshotRecording)
        publishState()
    }

    private fun putCachedArtifact(connection: ProducerState, artifact: SourceSnapshot) {

        val previousSize = connection.artifacts[artifact.sourceId]?.estimateSize() ?: 0L

        // The budget replaces any entry with the same key. Example: bytesUsed 900, previous 100,
        // new 300, limit 1000 gives 1100, so the content is dropped.
        if (bytesUsed - previousSize + artifact.estimateSize() > maxChunkBytes) artifact.clearText()

        // The check runs again after dropContent. If it still fails, nothing is stored and the
        // previous entry stays.
        if (bytesUsed - previousSize + artifact.estimateSize() > maxChunkBytes) return

        connection.artifacts[artifact.sourceId] = artifact

        // Adding the size difference keeps both totals exact, and it is negative when the new
        // artifact is smaller.
        connection.artifactBytes += artifact.estimateSize() - previousSize

        bytesUsed += artifact.estimateSize() - previousSize
    }

    private fun applyBatch(
        connection: ProducerState,
        payload: JsonNode,
        afterLoss: Boolean,
    ) {
        val session = findRecording(connection) ?: return

        // Only recording and stopping sessions accept batches.
        val live = session.state == "recording" || session.state == "stopping"

        // Holds the payload's producer field. It is compared with the selected producer and later
        // marked finished.
        val producerId = payload.path("producer").asString("")

        // A batch failing any check is counted as stale and never decoded.
        if (
            !live ||
            payload.path("session").asString("") != session.sessionId ||
            payload.path("epoch").asInt(-1) != session.epoch ||
            !connection.isSingleProducer() && producerId != session.selectedProducer
        ) {
            session.flushedCount++
            snapshotRecording(session)
            return
        }

        val batch = session.buffer.parseBatch(
                connection.connectionId,
                payload,
                clock(),
                afterLoss,
            )
        // A decode error counts the batch as failed and appends nothing.
        if (batch.rejection != null) {
            session.rejected++
            snapshotRecording(session)
            return
        }

        batch.chunks.forEach { chunk ->
            session.queue.append(chunk, chunk.records, chunk.data.size)
        }
        session.events += batch.appended
        session.duplicates += batch.skipped
        session.overflow += batch.overflow
        session.collector += batch.collector
        session.unreported += batch.unreported
        session.lanes += batch.lanes
        session.lastBatchAt = clock()
        // An end batch while stopping marks this producer finished, and the session completes once
        // allProducersAcked holds.
        if (batch.isEnd && session.state == "stopping") {
            session.finishedProducers.add(producerId)
            if (allProducersAcked(session)) stopRecording(session, "complete")
        }
        snapshotRecording(session)
    }

    /**
     * Owner match is by identity, so a new ProducerState registered under the same connectionId
     * does not find the old session.
     */
    private fun findRecording(connection: ProducerState): RecordingSession? = activeSessions.firstOrNull { it.lane === connection && it.isActive }

    private suspend fun obtainRecording(connection: ProducerState): RecordingResponse {

        // Only a session already recording is reused; a waiting or stopping one leads to
        // beginRecording, which stops it.
        findRecording(connection)?.let { existing ->
            if (existing.state == "recording") {
                return existing.responseFlow.value
            }
        }

        return beginRecording(connection, null)
    }

    private suspend fun beginRecording(connection: ProducerState, autoStartFor: String?): RecordingResponse {

        // Every active session is stopped; one already stopping gets no further control message.
        for (other in activeSessions.filter { it.isActive }) {
            if (other.state != "stopping") {
                sendControlMessage(other.lane, null)
            }
            stopRecording(other, null, "Stopped: another recording began.")
        }

        // Evict finished recordings while the count or memory budget would be exceeded.
        while (activeSessions.size >= 4 || activeSessions.sumOf { it.queue.logStats.bytes } + maxQueueBytes + 16 * 1024 * 1024 > 128 * 1024 * 1024) {
            // Example: with 90 MiB of logs and maxQueueBytes 32 MiB, 90+32+16 exceeds 128, so the
            // oldest finished session goes. The loop stops when none is finished, even if still
            // over budget.
            val finished = activeSessions.firstOrNull { !it.isActive } ?: break
            discardRecording(finished)
        }

        // The first recording is "r1", then "r2", and so on.
        recordingIdSeq++
        val id = "r$recordingIdSeq"
        val path = pathProvider().toString()
        val session = RecordingSession(
            id,
            connection,
            path,
            clock(),
            EventLog(LogLimits(maxQueueBytes)),
            maxQueueBytes,
            if (autoStartFor == null) {
                // Only manual starts open tracer work; auto-start sessions get a detached handle.
                executionTracer.begin(
                    Work(
                        "execution-recording",
                        "Execution recording",
                        path,
                        Link(executionLink.view, mapOf("recording" to id)),
                    ),
                )
            } else {
                WorkHandle.detached()
            },
            RecordingResponse(
                recordingId = id,
                state = if (autoStartFor == null) "recording" else "waiting",
                target = connection.toTargetResponse(null),
                control = 1,
                startedAt = clock(),
            ),
            autoStartFor,
        )
        // Auto-start sessions wait until registerSession attaches a producer with a matching tag
        // or root.
        if (autoStartFor != null) {
            session.state = "waiting"
            session.reason = "Waiting for the run to start."
        }

        if (!connection.isSingleProducer()) {
            // Picks the connected producer with the latest joinedAt; reversing first makes ties go
            // to the one inserted last.
            session.selectedProducer = (
                connection.producers.values.filter { it.connected }.reversed().maxByOrNull { it.joinedAt }?.id
            )
        }

        activeSessions.add(session)
        sessionsById[id] = session
        // Waiting sessions publish control later, when a producer attaches in registerSession.
        if (autoStartFor == null) publishControl(session)
        // The snapshot is taken before publishState runs, and that snapshot is returned.
        return snapshotRecording(session).also { publishState() }
    }

}






private fun RecorderProducerResponse.normalize(producerKey: String): RecorderProducerResponse = withDefaults(producerKey)

/**
 * An empty id is replaced with the key, and the generation is raised to at least 1; for example,
 * generation 0 becomes 1.
 */
private fun RecorderProducerResponse.withDefaults(producerKey: String): RecorderProducerResponse =
    copy(id = id.ifEmpty { producerKey }, generation = generation.coerceAtLeast(1))



