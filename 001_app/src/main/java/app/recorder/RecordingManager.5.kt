/*
 * RecordingManager serves recording clients from shared state passed in by its creator. Reads of
 * session state and chunks go straight to the concurrent session map and its flows. Changes to
 * sessions or producer connections run inside blocks handed to submitAndAwait. Incoming producer
 * deliveries are routed by runMessage according to their "type" field, and close shuts the command
 * channel and cancels the scope.
 */
package app.recorder

import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.RecordingsResponse
import com.altatix.tracer.recording.RecorderArtifacts
import java.nio.file.Files
import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import tools.jackson.databind.JsonNode

class RecordingManager internal constructor(
  private val config: TraceConfig,
  private val dataDir: Path?,
  private val scope: CoroutineScope,
  private val recorderArtifacts: RecorderArtifacts,
  private val ingestor: SourceResolver,
  private val commands: Channel<Command>,
  private val closed: AtomicBoolean,
  private val droppedBatches: AtomicInteger,
  private val recordings: ConcurrentHashMap<String, RecordingSession>,
  private val recordingsState: MutableStateFlow<RecordingsResponse>,
  private val connections: LinkedHashMap<String, ProducerState>,
) : RecordingClient, TraceEventListener {

  // RecordingClient implementation

  override suspend fun fetchRecording(id: String): RecordingResponse =
    submitAndAwait {
      val recording = requireRecording(id)
      // submitAndAwait hands back this deferred once the block has run; the outer await then waits
      // again until completeSession fills it.
      val deferred = CompletableDeferred<RecordingResponse>()
      completeSession(recording, deferred)
      deferred
    }.await()

  override suspend fun cancelRecording(id: String): RecordingResponse =
    submitAndAwait {
      val current = requireRecording(id)
      // Only sessions that are still recording or waiting can be cancelled; any other status gets
      // a 409.
      if (current.status != "recording" && current.status != "waiting") {
        throw TraceException(409, "That recording has stopped.")
      }
      // The epoch is incremented, then queue, buffer and accepted are emptied, leaving accepted
      // holding only the session's own program.
      current.epoch += 1
      current.queue.clear()
      current.buffer.clear()
      current.accepted.clear()
      current.accepted.add(current.program)
      resetSessions()
      // Every counter goes back to zero and lastChunkAt to null before the session is released and
      // described.
      current.emitted = 0
      current.buffered = 0
      current.reconnects = 0
      current.written = 0
      current.omitted = 0
      current.lost = 0
      current.replayed = 0
      current.skipped = 0
      current.lastChunkAt = null
      releaseSession(current)
      describeSession(current)
    }

  override suspend fun updateRecording(id: String, tab: String): RecordingResponse =
    submitAndAwait {
      val current = requireRecording(id)
      // Programs recorded whole cannot switch tab, and the tab must already be a key of
      // program.tabs, otherwise a 404 is thrown.
      if (current.program.isRecordedWhole) {
        throw TraceException(409, "This program is recorded whole.")
      }
      if (!current.program.tabs.containsKey(tab)) {
        throw TraceException(404, "That tab is not connected.")
      }
      current.tab = tab
      releaseSession(current)
      describeSession(current)
    }

  override suspend fun deleteRecording(id: String) {
    submitAndAwait {
      // An unknown id does nothing here, with no 404, unlike the other calls.
      val recording = recordings[id]
      if (recording != null) {
        finishSession(recording)
        flushPending()
      }
    }
  }

  /**
   * Read directly without submitting; an unknown id still throws 404.
   */
  override fun findRecording(id: String): RecordingResponse =
    requireRecording(id).state.value

  override fun latestRecordings(): RecordingsResponse {
    val base = recordingsState.value
    // The base list keeps its order, and each entry is swapped for its session's live state while
    // that session is still in the map.
    return base.copy(
      recordings = base.recordings.map { recordings[it.id]?.state?.value ?: it },
    )
  }

  override fun watchRecording(id: String): Flow<RecordingResponse> {
    val current = recordings[id] ?: return emptyFlow()
    // takeWhile ends the flow at the first "discarded" value without emitting it; an unknown id
    // gives an empty flow.
    return current.state.takeWhile { it.status != "discarded" }
  }

  override fun readChunks(id: String, after: Long, limit: Int): ReadResult {
    val recording = requireRecording(id)
    return ReadResultEncoder.encode(recording.queue.read(after, limit))
  }

  override fun streamChunks(id: String, after: Long, limit: Int): Flow<ReadResult> =
    requireRecording(id).queue.stream(after, limit).map { ReadResultEncoder.encode(it) }

  override suspend fun fetchSource(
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
      endpoint = producerId,
      version = version,
      file = "",
      status = "missing",
    )
    // Without a cached snapshot the "missing" response above is returned and the ingestor is never
    // called.
    return ingestor.recover(producerId, snapshot, wait)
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
    recordings[id] ?: throw TraceException(404, "That recording is gone.")

  private fun getRecording(id: String): RecordingSession = requireRecording(id)

  private suspend fun runMessage(message: Command.Delivery) {
    val payload = message.payload
    val type = payload.path("type").asString("")
    // "hello" is handled before the connection lookup; every other type is dropped for unknown or
    // closed endpoints.
    if (type == "hello") {
      registerSession(message.endpoint, payload)
      return
    }
    val endpoint = connections[message.endpoint] ?: return
    if (endpoint.closed) return
    // Types not listed here are ignored.
    when (type) {
      "sources" ->
        payload.path("sources").forEach { item ->
          SourceSnapshot.parse(item)?.let { putCachedArtifact(endpoint, it) }
        }
      "producer" -> updateProducer(endpoint, payload)
      "status" -> updateSummary(endpoint, payload)
      "batch" ->
        applyEvents(endpoint, payload, message.priority > 0 || droppedBatches.getAndSet(0) > 0)
    }
  }

  companion object
}
