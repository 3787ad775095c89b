/*
 * Runs a tracer as a child process and exchanges newline-delimited JSON with it over stdin and
 * stdout. Each request gets a fresh id, registers a deferred under that id in a shared map, writes
 * under a lock and waits. A single background reader completes the deferred whose id matches a
 * reply, and passes other messages to the callback. When that reader ends, every waiter fails with
 * 503 and the stop callback runs. start returns a client only after the hello handshake and
 * version check pass, and close sends shutdown and kills the process if it lingers.
 */
package app.recorder

import com.altatix.client.Json
import com.altatix.tracer.protocol.Command
import com.altatix.tracer.protocol.Hello
import com.altatix.tracer.protocol.Message
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.milliseconds

/**
 * Owns one tracer sidecar process and talks to it over its stdio, one JSON
 * line per message.
 *
 * A read task owns stdout from construction to death. It routes replies to the
 * coroutine that is waiting for them, and forwards everything else to
 * [onMessage].
 */
class TracerClient private constructor(
    private val process: Process,
    private val onMessage: (Message) -> Unit,
    private val onStopped: (String) -> Unit,
) : AutoCloseable {

    private val writer = process.outputStream.bufferedWriter()
    /**
     * The read task and request both touch this map, so it must be concurrent. request adds an
     * entry before writing and removes it in finally. The reader's completion handler fails
     * whatever is left.
     */
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<Message>>()
    /**
     * incrementAndGet hands out ids from 1 upward, so no request ever uses 0, the id close sends
     * with shutdown.
     */
    private val nextId = AtomicLong()
    /**
     * The reader's completion handler and close can both set this. Once true, isRunning reports
     * false even if the process still lives.
     */
    private val closed = AtomicBoolean(false)
    /**
     * One thread runs the read loop. SupervisorJob keeps that task's failure from failing the
     * scope itself, and close cancels the scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO.limitedParallelism(1),
    )

    /**
     * Only start assigns this, after a valid hello reply. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var hello: Hello private set
    val isRunning get() = !closed.get() && process.isAlive

    init {
        // The read task is the only reader of stdout, so it is the only place
        // death can be noticed — there is no write to trip over when the
        // tracer dies between commands.
        val deathNote = AtomicReference("The tracer stopped.")
        scope.launch {
            try {
                process.inputStream.bufferedReader().useLines { lines ->
                    for (line in lines) {
                        // A line that does not parse as a Message is skipped, so stray output on
                        // stdout cannot end the loop.
                        val msg = runCatching {
                            Json.mapper.readValue(line, Message::class.java)
                        }.getOrNull() ?: continue
                        val reply = msg.reply
                        if (reply != null) {
                            // A reply whose request already timed out has no entry and is dropped.
                            pending[reply]?.complete(msg)
                        } else {
                            // A callback failure must not look like a dead
                            // tracer.
                            runCatching { onMessage(msg) }
                        }
                    }
                }
            } catch (e: Exception) {
                // A plain end of stdout keeps the default note. A read failure adds its message,
                // which waiters and onStopped then see.
                deathNote.set("The tracer stopped: ${e.message}")
            }
        }.invokeOnCompletion {
            // This runs on end of stream, on a read exception and on cancellation by close.
            closed.set(true)
            for (deferred in pending.values) deferred.completeExceptionally(
                TraceException(503, deathNote.get()),
            )
            runCatching { onStopped(deathNote.get()) }
        }
    }

    /** Writes one command and waits for its reply. */
    suspend fun request(command: Command, timeoutMs: Long): Message =
        withContext(Dispatchers.IO) {
            val id = nextId.incrementAndGet()
            val deferred = CompletableDeferred<Message>()
            // The entry exists before the command is written, so even an instant reply finds its
            // waiter.
            pending[id] = deferred
            try {
                // The lock keeps two commands from interleaving their lines. close takes the same
                // lock.
                synchronized(writer) {
                    writer.write(Json.write(command.copy(id = id)))
                    writer.write("\n")
                    writer.flush()
                }
                // The message shows whole seconds by integer division: 20000 ms reads "20 s", and
                // 1500 ms reads "1 s".
                val reply = withTimeoutOrNull(timeoutMs.milliseconds) {
                    deferred.await()
                } ?: throw TraceException(
                    504,
                    "The tracer did not answer ${command.op} in ${timeoutMs / 1000} s.",
                )
                // Tracer-side refusals.
                reply.error?.let {
                    throw TraceException(409, it)
                }
                reply
            } catch (e: IOException) {
                // A write to a dead process fails with IOException, which surfaces as the same 503
                // the reader reports.
                throw TraceException(503, "The tracer stopped.")
            } finally {
                // Runs on success, timeout and failure alike, so the map never keeps stale
                // waiters.
                pending.remove(id)
            }
        }

    /** Asks the tracer to end, and makes sure it does. Idempotent. */
    override fun close() {
        // Returns early only when the client is already closed and the process is dead. If the
        // reader marked the client closed but the process lives on, the shutdown-and-kill steps
        // still run.
        if (!closed.compareAndSet(false, true) && !process.isAlive) return
        runCatching {
            synchronized(writer) {
                writer.write(Json.write(Command(id = 0, op = "shutdown")) + "\n")
                writer.flush()
            }
        }
        runCatching { writer.close() }
        // Blocks up to three seconds for a clean exit, then kills the process.
        if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroyForcibly()
        scope.cancel()
    }

    companion object Launcher {
        /** Starts the tracer and waits for its introduction. */
        suspend fun start(
            args: List<String>,
            onMessage: (Message) -> Unit,
            onStopped: (String) -> Unit,
        ): TracerClient {
            // Child stderr is diagnostics only, never protocol: it goes to
            // this process's stderr.
            val process = withContext(Dispatchers.IO) {
                try {
                    ProcessBuilder(args)
                        .redirectError(ProcessBuilder.Redirect.INHERIT)
                        .start()
                } catch (e: Exception) {
                    throw TraceException(
                        503,
                        "Could not start the tracer: ${e.message}",
                    )
                }
            }
            val client = TracerClient(process, onMessage, onStopped)
            return try {
                // The hello goes through request like any command, so it gets a normal id and a
                // 20-second limit.
                val reply = client.request(
                    Command(id = 0, op = "hello"), timeoutMs = 20_000,
                )
                client.hello = reply.hello ?: throw TraceException(
                    503,
                    "The tracer did not introduce itself.",
                )
                // A sidecar speaking another protocol version fails here,
                // instead of misreading later commands.
                if (client.hello.protocol != 5) {
                    throw TraceException(
                        503,
                        "The tracer speaks protocol ${client.hello.protocol}; " +
                            "this app needs 5. Reinstall the app.",
                    )
                }
                client
            } catch (e: Throwable) {
                // NonCancellable lets cleanup finish even when the caller was cancelled, and the
                // IO dispatcher absorbs close's blocking wait.
                withContext(NonCancellable + Dispatchers.IO) {
                    client.close()
                }
                throw e
            }
        }

        /**
         * The command line that starts the sidecar: this JVM's own runtime
         * and classpath, run in the sidecar's mode.
         */
        fun sidecarCommand(): List<String> {
            // Builds the java launcher path inside java.home, adding .exe on Windows.
            val java = Path.of(
                System.getProperty("java.home"), "bin",
                if (System.getProperty("os.name").startsWith("Windows")) "java.exe" else "java",
            )
            // The child gets a 192 MB heap cap, the serial collector and only the first compiler
            // tier.
            return listOf(
                // An absolute path into the running JVM's runtime.
                java.toString(),
                "-Xmx192m",
                "-XX:+UseSerialGC",
                "-XX:TieredStopAtLevel=1",
                "-Djava.awt.headless=true",
                "-cp",
                System.getProperty("java.class.path"),
                "com.altatix.tracer.sidecar.SidecarKt",
            )
        }
    }
}
