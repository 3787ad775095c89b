/*
 * Turns each transfer call into a Command sent over a connection that the host provides through
 * connectFor on every call. Reply fields that callers need, the collector endpoint or the browser
 * pid, throw TraceException when they are missing. Listener registration goes straight to the
 * host.
 */
package app.recorder

import com.altatix.tracer.protocol.Command
import com.altatix.tracer.recording.CollectorEndpoint
import java.nio.file.Path

// Sends the transfer commands to the tracer through the host's connection.
class TracerConnection internal constructor(
    private val host: TracerHost,
) : TraceTransferClient {
    /**
     * Copies the reply's collector address and token into a CollectorEndpoint and throws if the
     * reply has no collector.
     */
    override suspend fun collectorEndpoint(): CollectorEndpoint =
        host.connectFor().request(Command(0, cmd = "collect"), 20_000L).collector
            ?.let { CollectorEndpoint(it.address, it.token) }
            ?: throw TraceException(502, "The tracer did not say where recorders report.")

    override suspend fun send(
        eventsPath: String,
        invocationId: String,
    ) {
        // This method never reads the reply.
        host.connectFor().request(
            Command(0, cmd = "recorder-send", events = eventsPath, invocationId = invocationId),
            10_000L,
        )
    }

    override suspend fun instrument(
        pid: Long,
        durationMs: Long,
        outputPath: Path,
        traceId: String,
    ) {
        // A durationMs of zero or less is sent as null. For example, 0 leaves the field absent.
        host.connectFor().request(
            Command(0, cmd = "instrument", pid = pid, durationMs = durationMs.takeIf { it > 0 }, outputPath = outputPath.toString(), traceId = traceId),
            45_000L,
        )
    }

    override suspend fun archiveSegment(
        url: String,
        outputPath: Path,
        chromeProfile: String,
        keepPid: Long?,
        durationMs: Long?,
    ): Long {
        // keepPid travels in the pid field. A null or non-positive durationMs is sent as null.
        val reply = host.connectFor().request(
            Command(
                0,
                cmd = "open-web",
                url = url,
                outputPath = outputPath.toString(),
                chromeProfile = chromeProfile,
                pid = keepPid,
                durationMs = durationMs?.takeIf { it > 0 },
            ),
            45_000L,
        )
        // Returns the pid from the reply and throws when the reply has none.
        return reply.pid ?: throw TraceException(502, "The tracer did not say which browser it opened.")
    }

    /**
     * Hands the listener to host.recorder through set instead of keeping it on this object.
     */
    override fun addListener(listener: TraceEventListener) {
        host.recorder.set(listener)
    }
}
