/*
 * Starts a browser recording for a session by combining a trace transfer client, an execution
 * tracer and a series of submitted commands. The start path waits for a collector, clears earlier
 * tracer artifacts and resolves a temporary path. It then either reuses a browser session that is
 * found, or archives a segment and waits on a deferred for the recorder to report. A new attach is
 * tracked by a tracer clock, which ends as completed, closed or failed.
 */
package app.recorder

import com.altatix.client.request.RecordingStartRequest
import com.altatix.client.response.RecordingResponse
import com.altatix.notification.Link
import com.altatix.notification.Work
import com.altatix.tracer.recording.CollectorEndpoint
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

internal class RecordingManager(
    private val store: TraceTransferClient,
    private val pathProvider: () -> Path?,
    private val executionTracer: ExecutionTracer,
    private val timeoutMillis: Long,
) : RecordingService, RecordingEvents {

    /**
     * Starts a recording for [sessionId]. An existing browser session is reused when one is found;
     * otherwise an attach is begun and the browser recorder is awaited up to [timeoutMillis].
     */
    private suspend fun start(sessionId: String, request: RecordingStartRequest): RecordingResponse {
        val collector: CollectorEndpoint = store.awaitCollector()
        deleteTracerArtifacts(collector)

        // The temporary path is resolved interruptibly on the IO dispatcher, and a null result
        // stops the start with status 503.
        val temp: Path = runInterruptible(Dispatchers.IO) { getTempPath() }
            ?: throw TraceException(
                503,
                "The browser recorder is not packaged in this build (run pnpm build in deployable/tracer-vite).",
            )
        // Attach to an existing browser session when one is found.
        val existing = submitAndAwait { FindBrowserSession(this, sessionId) }
        // Reusing a session returns before any tracer clock begins, so only new attaches are
        // tracked.
        if (existing != null) return submitAndAwait { AttachBrowser(this, existing) }
        val clock = executionTracer.begin(Work("execution-attach", "Recorder attach", pathProvider()?.toString(), EXECUTION_LINK))
        try {
            val recordingId = store.archiveSegment(sessionId, temp, pathProvider()?.toString(), request.pid, request.startedAt)
            val deferred = submitAndAwait { CreateDeferred(this, recordingId) }
            val response = try {
                // withTimeoutOrNull returns null once timeoutMillis has elapsed, and that null
                // becomes a 504. For example, a value of 30000 waits at most 30 seconds for the
                // deferred.
                val producer = withTimeoutOrNull(timeoutMillis) { deferred.await() }
                    ?: throw TraceException(504, "The browser opened but its recorder did not report.")
                submitAndAwait { AwaitRecording(this, producer) }
            } finally {
                // Because CompleteAttach sits in finally, it is submitted after success, timeout
                // or failure alike.
                submitAndAwait { CompleteAttach(this, recordingId, deferred) }
            }
            clock.complete("Recording ${response.target.name}.")
            return response
        } catch (error: Throwable) {
            // Cancellation and interruption close the clock instead of failing it, and every error
            // is rethrown once the clock is settled.
            if (error is CancellationException || error is InterruptedException) clock.close()
            else clock.fail(ErrorReporter.describe(error))
            throw error
        }
    }

    companion object {
        private val EXECUTION_LINK = Link("execution")
    }
}
