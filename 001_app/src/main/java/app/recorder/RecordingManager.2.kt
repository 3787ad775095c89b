/*
 * Lists recording targets and arms tagged runs against a trace store. Both public calls first wait
 * for the store's endpoint and connect the collector before doing anything else. Blocking file
 * work runs on the IO dispatcher through runInterruptible, so cancelling the coroutine interrupts
 * it. Endpoint and recording state is touched only inside submitAndAwait blocks.
 */
package app.recorder

import com.altatix.client.response.RecordingTargetsResponse
import com.altatix.tracer.recording.ArmedRecording
import com.altatix.tracer.recording.RecorderArtifacts
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class RecordingManager(
    private val store: TraceTransferClient,
    private val pathProvider: () -> Path?,
    private val clock: () -> Long,
    private val artifacts: RecorderArtifacts,
) : RecordingClient, TraceEventListener {

    companion object

    override suspend fun listTargets(): RecordingTargetsResponse {
        val endpoint = store.awaitEndpoint()
        connectCollector(endpoint)
        // Pending recordings are read before archiving, so the response reports both the archived
        // result and the exact list it came from.
        val recordings = runInterruptible(Dispatchers.IO) { readRecordings() }
        val archived = runInterruptible(Dispatchers.IO) { archiveRecordings(endpoint, recordings) }
        return submitAndAwait {
            RecordingTargetsResponse(
                targets = endpoints.values
                    .filterNot { it.isClosed }
                    .map { targetResponse(it) },
                archived = archived,
                pending = recordings,
            )
        }
    }

    override suspend fun arm(tag: String): ArmedRecording {
        // An empty tag or an 81-character tag throws IllegalArgumentException before the store is
        // contacted.
        require(tag.isNotBlank() && tag.length <= 80) { "A run's tag is 1 to 80 characters." }
        val endpoint = store.awaitEndpoint()
        connectCollector(endpoint)
        val vCpu = pathProvider()
        val producer = ProducerState(
            producerId = "armed:$tag",
            targetType = "run",
            displayName = tag,
            applicationPackage = vCpu?.toString().orEmpty(),
            prepareOptions = emptyList(),
            prepareElapsedMillis = 0,
            prepareStdout = "",
            prepareStderr = "",
            emptyList(),
            null,
            clock(),
            tag
        ).apply {
            // The producer is flagged armed before it is passed to startRecording.
            armed = true
        }
        val response = submitAndAwait { startRecording(producer, tag) }
        // Pending recordings are read only after startRecording has returned.
        val listPt1 = runInterruptible(Dispatchers.IO) { pendingRecordings() }
        return runInterruptible(Dispatchers.IO) {
            buildArmedRecording(endpoint, tag, vCpu, response, listPt1)
        }
    }

}
