/*
 * Holds the mutable state of one recording session: the opening lane and every lane seen since, a
 * byte-chunk event log with its capacity, running counters, and a state flow carrying the latest
 * response. Fields are plain vars and collections with no synchronization of their own.
 */
package app.recorder

import com.altatix.client.response.RecordingResponse
import com.altatix.eventlog.EventLog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class RecordingSession(
  val sessionId: String,
  lane: ProducerState,
  val awaitedRoot: String?,
  val startedAt: Long,
  val queue: EventLog<ByteChunk>,
  val capacity: Long,
  val span: WorkHandle,
  initialResponse: RecordingResponse,
  val label: String?,
) {
  // Key of the lane that opened the session.
  val laneKey: String = lane.key()

  // Every lane seen for this session, starting with the opening one.
  val laneSet: LinkedHashSet<ProducerState> = LinkedHashSet<ProducerState>().also {
    it.add(lane)
  }

  /**
   * Starts as the opening lane and may be reassigned, while laneKey stays fixed at the opening
   * lane's key.
   */
  var lane: ProducerState = lane
  val buffer: BatchParser = BatchParser()
  val responseFlow: MutableStateFlow<RecordingResponse> = MutableStateFlow(initialResponse)

  /**
   * Only "recording", "waiting" and "stopping" count as active in isActive, so any other value
   * ends the session's activity.
   */
  var state: String = "recording"
  var reason: String? = null
  var endedAt: Long? = null
  var events: Long = 0
  var overflow: Long = 0
  var collector: Long = 0
  var unreported: Long = 0
  var lanes: Long = 0
  var rejected: Long = 0
  var flushedCount: Long = 0
  var duplicates: Long = 0
  var lastBatchAt: Long? = null
  var tail: String? = null

  var epoch: Int = 1

  val finishedProducers: HashSet<String> = HashSet()

  var selectedProducer: String? = null

  var job: Job? = null
  val pendingResponses: ArrayList<CompletableDeferred<RecordingResponse>> = ArrayList()

  val isActive: Boolean
    get() = state == "recording" || state == "waiting" || state == "stopping"
}
