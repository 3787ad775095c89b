/*
 * Declares what a recording backend exposes: a recordings list held as a StateFlow, suspend calls
 * that fetch or change targets and recordings, non-suspending snapshot reads, and flows of
 * updates. Callers release it through AutoCloseable.
 */
package app.recorder

import com.altatix.client.request.RecordingStartRequest
import com.altatix.client.response.RecordedSourceResponse
import com.altatix.client.response.RecordingResponse
import com.altatix.client.response.RecordingTargetsResponse
import com.altatix.client.response.RecordingsResponse
import com.altatix.tracer.recording.ArmedRecording
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Client for listing, arming, starting, reading and managing recordings. */
interface RecordingClient : AutoCloseable {

    val recordings: StateFlow<RecordingsResponse>
    /**
     * Unlike the StateFlow, which always holds a value, this snapshot may be null.
     */
    fun latestRecordings(): RecordingsResponse?

    suspend fun listTargets(): RecordingTargetsResponse

    suspend fun arm(target: String): ArmedRecording

    suspend fun startRecording(request: RecordingStartRequest): RecordingResponse

    suspend fun getRecording(recordingId: String): RecordingResponse

    suspend fun cancelRecording(recordingId: String): RecordingResponse

    suspend fun renameRecording(recordingId: String, name: String): RecordingResponse

    suspend fun deleteRecording(recordingId: String)

    fun recordingInfo(recordingId: String): RecordingResponse?

    fun recordingUpdates(recordingId: String): Flow<RecordingResponse?>

    /**
     * A non-suspending page read from cursor, capped by limitBytes (default 262144, 256 KiB). The
     * returned ReadResult's fromSeq carries the page's next cursor.
     */
    fun events(recordingId: String, cursor: Long, limitBytes: Int = 262144): ReadResult

    fun eventUpdates(recordingId: String, cursor: Long, limitBytes: Int = 262144): Flow<ReadResult>

    suspend fun recordingSource(recordingId: String, path: String, line: Int, force: Boolean = false): RecordedSourceResponse

    /**
     * The empty companion gives a receiver for extension functions declared on
     * RecordingClient.Companion.
     */
    companion object
}
