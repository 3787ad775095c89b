/*
 * RecordingManager turns trace events, status updates and messages from the TraceTransferClient it
 * listens to into commands on one unbounded channel. A single coroutine drains that channel in
 * order, so ingest, attach, drop and submitted tasks never run at the same time. Callers use
 * submitAndAwait to run work on that worker and suspend until it returns a result. Queued batch
 * events are counted, and new batches are dropped once 64 are waiting. closeRecorder is registered
 * to run when the worker job completes.
 */
package app.recorder

import com.altatix.client.response.RecordingsResponse
import com.altatix.notification.Link
import com.altatix.tracer.recording.CollectorEndpoint
import com.altatix.tracer.recording.RecorderArtifacts
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import tools.jackson.databind.JsonNode

class RecordingManager(
    private val store: TraceTransferClient,
    private val pathProvider: () -> Path,
    private val sourceFilesProvider: () -> List<String>,
    private val executionTracer: ExecutionTracer = ExecutionTracer.create(),
    private val dataDir: Path? = null,
    tempDir: Path = RecorderArtifacts.tempDirectory(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val maxQueueBytes: Long = 64L shl 20,
    private val maxChunkBytes: Long = 16L shl 20,
    private val flushIntervalMs: Long = 1_000,
    private val timeoutMillis: Long = 20_000,
    artifactReader: ((String) -> ByteArray)? = null,
) : RecordingClient, TraceEventListener {
    private val artifactSource = when {
        artifactReader == null -> RecorderArtifacts(tempDir)
        else -> RecorderArtifacts(tempDir, artifactReader)
    }
    private val ingestor = SourceResolver(pathProvider, FrameResolver(pathProvider, sourceFilesProvider))
    // With unlimited capacity, trySend never fails for lack of room; it fails only once the
    // channel is closed.
    private val commands = Channel<Command2>(Channel.UNLIMITED)
    // Batch events waiting in the queue; at most 64 are held before further batches are dropped.
    private val pendingBatches = AtomicInteger(); private val closed = AtomicBoolean(false)
    // Counts batch events rejected by the 64-batch cap in onEvent.
    private val droppedBatches = AtomicInteger()
    private val sessionsById = ConcurrentHashMap<String, RecordingSession>()
    private val observable = MutableStateFlow(RecordingsResponse(emptyList()))
    // recordingsFlow is read when this is called rather than at construction, so declaring it
    // further down works.
    override fun observeRecordings(): StateFlow<RecordingsResponse> = recordingsFlow
    private val connections = linkedMapOf<String, ProducerState>()
    private val sessionList = ArrayList<RecordingSession>()
    private val pendingResults = hashMapOf<Long, CompletableDeferred<ProducerState>>()
    private var nextSequence: Int = 0
    private var nextRequestId: Long = 0L
    private var collectorEndpoint: CollectorEndpoint? = null
    private var revision: Long = 0L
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
                        is Command2.Ingest -> try { handleIngest(command) } finally { if (command.isFlush) pendingBatches.decrementAndGet() }
                        is Command2.Attach -> attachRecording(command.sessionId, command.tag)
                        is Command2.Drop -> cancelRecording(command.target)
                        is Command2.Task -> command.onRun()
                    }
                } catch (cancelled: CancellationException) { throw cancelled }
                catch (error: Exception) { System.err.println("Execution recorder: ${error::class.simpleName}: ${error.message?.take(200)}") }
            }
        }.invokeOnCompletion(::closeRecorder)
    }

    companion object {
        private val executionLink = Link("execution")
        /**
         * For "module/src/main/kotlin/app/Foo.kt" the group captures "app/Foo.kt", the part of the
         * path below the source root.
         */
        private val sourcePathRegex = Regex("(?:^|/)src/main/(?:java|kotlin)/(.+\\.(?:java|kt))$")
    }

    override fun onEvent(sessionId: String, sequence: Int, payload: JsonNode) {
        if (closed.get()) return
        // A missing or non-text type becomes an empty string, so only an explicit "batch" counts
        // toward the cap.
        val batch = payload.path("type").asString("") == "batch"
        // With 64 already pending, the increment gives 65, so it is undone and the batch is
        // counted as dropped.
        if (batch && pendingBatches.incrementAndGet() > 64) { pendingBatches.decrementAndGet(); droppedBatches.incrementAndGet(); return }
        val queued = commands.trySend(Command2.Ingest(sessionId, sequence, payload, batch)).isSuccess
        // A failed send never reaches the worker, so the slot reserved above is given back here.
        if (!queued && batch) pendingBatches.decrementAndGet()
    }
    // Status updates and messages bypass the batch cap and are ignored once closed is set.
    override fun onStatus(sessionId: String, tag: String) { if (!closed.get()) commands.trySend(Command2.Attach(sessionId, tag)) }; override fun onMessage(target: String) { if (!closed.get()) commands.trySend(Command2.Drop(target)) }

    private suspend fun <T> submitAndAwait(block: suspend () -> T): T {
        if (closed.get()) throw TraceException(503, "The execution recorder is closed.")
        // The Task carries a callback for failing the result, alongside the block, which completes
        // the result on the worker.
        val result = CompletableDeferred<T>(); val accepted = commands.trySend(Command2.Task({ failDeferred(result, it) }) { result.complete(block()) })
        // The channel can close between the check above and this send, so a rejected send is
        // reported as closed too.
        if (accepted.isFailure) throw TraceException(503, "The execution recorder is closed.")
        return result.await()
    }

}
