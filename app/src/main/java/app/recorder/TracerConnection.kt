/*
 * Turns each transfer call into a Command sent over a connection that the host provides through
 * ensureConnected on every call. Reply fields that callers need, the collector endpoint or the browser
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
    override suspend fun fetchEndpoint(): CollectorEndpoint =
        host.ensureConnected().request(Command(0, "collect"), 20_000L).collector
            ?.let { CollectorEndpoint(it.address, it.token) }
            ?: throw TraceException(502, "The tracer did not say where recorders report.")

    override suspend fun send(
        connection: String,
        line: String,
    ) {
        // This method never reads the reply.
        host.ensureConnected().request(
            Command(0, "recorder-send", connection = connection, line = line),
            10_000L,
        )
    }

    override suspend fun instrument(
        pid: Long,
        startedAt: Long,
        agent: Path,
        options: String,
    ) {
        // A startedAt of zero or less is sent as null. For example, 0 leaves the field absent.
        host.ensureConnected().request(
            Command(0, "instrument", pid = pid, startedAt = startedAt.takeIf { it > 0 }, agent = agent.toString(), options = options),
            45_000L,
        )
    }

    override suspend fun openWeb(
        url: String,
        script: Path,
        root: String?,
        pid: Long?,
        startedAt: Long?,
    ): Long {
        // The URL travels in the target field. A null or non-positive startedAt is sent as null.
        val reply = host.ensureConnected().request(
            Command(
                0,
                "open-web",
                target = url,
                agent = script.toString(),
                root = root,
                pid = pid,
                startedAt = startedAt?.takeIf { it > 0 },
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
