/*
 * Holds the shared recorder state (a command channel, connection and session maps, pending request
 * results and counters) and tears it all down when the recorder closes. All of this state comes in
 * through the constructor rather than being created here. The companion object builds an
 * ArmedRecording, joining the collector endpoint's address and token with the paths from
 * RecorderArtifacts into environment variables and agent locations. It also writes recorder.json
 * into a state directory, using a temporary file and a move.
 */
package app.recorder

import com.altatix.client.Json
import com.altatix.client.response.RecordingResponse
import com.altatix.notification.Link
import com.altatix.tracer.recording.ArmedRecording
import com.altatix.tracer.recording.CollectorEndpoint
import com.altatix.tracer.recording.RecorderArtifacts
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import tools.jackson.databind.JsonNode

/**
 * connections, activeSessions and pendingResults are plain, non-thread-safe collections, while
 * sessions, pendingBatches and closed use concurrent types; the constructor takes them from its
 * caller, who keeps its own references to them.
 */
class RecordingManager(
    private val store: TraceTransferClient,
    private val pathProvider: () -> Path,
    private val flushIntervalMs: Long,
    private val artifacts: RecorderArtifacts,
    private val commands: Channel<Command>,
    private val pendingBatches: AtomicInteger,
    private val closed: AtomicBoolean,
    private val sessions: ConcurrentHashMap<String, CoreRecordingSession>,
    private val connections: LinkedHashMap<String, ConnectionState>,
    private val activeSessions: ArrayList<CoreRecordingSession>,
    private val pendingResults: HashMap<Long, CompletableDeferred<ConnectionState>>,
) {
    private var endpoint: CollectorEndpoint? = null

    /**
     * Only Task carries a cancel callback, so when the recorder closes it is the only queued
     * command that gets notified; queued Attach, Ingest and Drop commands are just discarded.
     */
    sealed interface Command {
        class Task(
            val onCancel: (Throwable) -> Unit,
            val onRun: suspend () -> Unit,
        ) : Command

        class Attach(val sessionId: String, val stream: String) : Command

        class Ingest(
            val recordingId: String,
            val sequence: Int,
            val payload: JsonNode,
            val isFinal: Boolean,
        ) : Command

        class Drop(val sessionId: String) : Command
    }

    // Marks the recorder closed and fails every queued task, pending request and open connection.
    private fun closeRecorder(cause: Throwable) {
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
        connections.values.forEach { state -> state.commands.close() }
    }

    companion object {
        private val executionLink = Link("execution")

        fun buildArmedRecording(
            endpoint: CollectorEndpoint,
            tag: String?,
            stateDir: Path?,
            response: RecordingResponse,
            writer: RecordingManager,
            monitoredCatalogEntries: List<Path>,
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
            // The root variable is added only when a state directory is given.
            stateDir?.let { environment["WTFCODE_TRACE_ROOT"] = it.toString() }
            // Artifact paths that are absent stay null after ?.toString(), while goWrappers always
            // gives a list, possibly empty.
            return ArmedRecording(
                response = response,
                environment = environment,
                jvmAgent = writer.artifacts.jvmAgentPath()?.toString(),
                monitoredCatalogEntries = monitoredCatalogEntries,
                nodeRegister = writer.artifacts.nodeRegister(),
                pythonSiteDir = writer.artifacts.pythonSiteDir()?.toString(),
                goWrappers = writer.artifacts.goWrappers().map(Path::toString),
                nativeAgent = writer.artifacts.nativeAgentPath()?.toString(),
                browserRuntime = writer.artifacts.browserRuntimePath()?.toString(),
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
}
