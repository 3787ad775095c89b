/*
 * Starts a recording by one of three routes, tried in order: an existing connection, a non-blank
 * URL, or attaching an agent to a local process by pid. For the pid route it clears earlier tracer
 * artifacts and resolves the agent output path and package filters. It then claims a producer
 * already known for that pid; otherwise it registers a pending attach, asks the store to load the
 * agent with collector options, and waits up to timeoutMillis for the producer to report. A tracer
 * span follows the attach and is ended or failed depending on how it finishes.
 */
package app.recorder

import com.altatix.client.request.RecordingStartRequest
import com.altatix.client.response.RecordingResponse
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

class RecordingManager(
    private val store: TraceTransferClient,
    private val executionTracer: ExecutionTracer,
    /** Supplies the path shown with the attach work item. */
    private val pathProvider: () -> Path?,
    private val timeoutMillis: Long
) : RecordingClient, TraceEventListener {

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
        val endpoint = store.endpointForPid()
        deleteTracerArtifacts(endpoint)
        val outputPath = runInterruptible(Dispatchers.IO) { getOutputPath() }
            ?: throw TraceException(503, "The Java agent is not packaged in this build.")
        // Without explicit includes, the packages are read from the open folder.
        val include = request.include.map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty {
            // Runs on the IO dispatcher as interruptible, so cancelling the caller interrupts the
            // blocking folder read instead of waiting for it.
            runInterruptible(Dispatchers.IO) { recordingSnapshot() }
        }
        if (include.isEmpty()) {
            throw TraceException(
                400,
                "Say which packages to record (for example com.shop.*): none could be read from the open folder."
            )
        }
        // A producer already known for this pid is claimed without attaching.
        submitAndAwait { lookupProducer(pid) }?.let { producer ->
            return submitAndAwait { attachToProducer(producer) }
        }
        val span = executionTracer.begin(
            Work("execution-attach", "Recorder attach", pathProvider()?.toString(), executionLink)
        )
        try {
            val deferred = submitAndAwait { registerAttach(pid) }
            val result = try {
                val startedAt = request.startedAt ?: 0L
                // Agent options: collector address, token and package filters.
                store.recordSegment(
                    pid,
                    startedAt,
                    outputPath,
                    "addr=" + endpoint.address + ",token=" + endpoint.token + ",include=" + include.joinToString(";")
                )
                // The deferred completes only when the loaded agent reports back; a timeout yields
                // null here, which becomes a 504 naming the include filters.
                val producer = withTimeoutOrNull(timeoutMillis) { deferred.await() } ?: throw TraceException(
                    504,
                    "The recorder was loaded into that JVM but did not report. It may have no classes matching ${include.joinToString(", ")}."
                )
                submitAndAwait { checkProducer(producer) }
            } finally {
                // Runs on success, timeout or failure alike, so the pending attach registered for
                // this pid is always completed and cleared.
                submitAndAwait { completeAttach(pid, deferred) }
            }
            span.note("Recording ${result.target.name}.")
            return result
        } catch (error: CancellationException) {
            span.end()
            throw error
        } catch (error: InterruptedException) {
            span.end()
            throw error
        } catch (error: Throwable) {
            span.fail(ErrorReporter.report(error))
            throw error
        }
    }

    companion object {
        private val executionLink = Link("execution")
    }

}
