/*
 * Runs trace sessions behind one tracer connection, which starts lazily and is shared by every
 * call. Each request method gets a running client, sends a Command with its own timeout, and turns
 * the reply into a TraceSession kept in an atomically replaced map. Messages pushed by the tracer
 * come back through handleMessage, which sends recorder events to the single recorder listener and
 * the rest to the session the message names. If the tracer goes away, stopAll ends every session.
 * close sets a flag that ensureConnected checks before, inside and after starting a client. The
 * companion decides whether a process belongs to the working tree.
 */
package app.recorder

import com.altatix.client.response.TraceAdapterResponse
import com.altatix.client.response.TraceSessionResponse
import com.altatix.client.response.TracedProcessResponse
import com.altatix.client.response.TracerProcessesResponse
import com.altatix.tracer.host.TraceSession
import com.altatix.tracer.protocol.Attached
import com.altatix.tracer.protocol.Command
import com.altatix.tracer.protocol.Message
import com.altatix.tracer.protocol.ProcessInfo
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * A [TraceClient] that talks to the tracer through one [TracerClient] and
 * keeps the trace sessions it opens.
 */
class TracerHost(
    internal val workDirProvider: () -> Path?,
    sourceFilesProvider: () -> List<String>,
    private val argsProvider: () -> List<String> = SidecarCommandRef(TracerClient.Launcher),
    private val maxSessions: Int = 8,
    internal val timeProvider: () -> Long = System::currentTimeMillis,
) : TraceClient {

    // One instance shared by every session this host creates.
    internal val frameResolver = FrameResolver(workDirProvider, sourceFilesProvider)

    // Because of SupervisorJob, one failing child coroutine does not cancel the other sessions'
    // work; close cancels the whole scope.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // An immutable map that is replaced whole through compareAndSet or getAndUpdate, so readers
    // get a consistent map without locking. Its insertion order, oldest first, is what register
    // prunes by and what listSessions reverses.
    private val sessions = AtomicReference<Map<String, TraceSession>>(emptyMap())

    /** The one connection to the tracer, started lazily under [lock]. */
    @Volatile
    private var connection: TracerClient? = null
    // Makes client starts run one at a time, so concurrent callers cannot each spawn their own
    // tracer process.
    private val lock = Mutex()

    /**
     * Set once the host is being torn down. A connection started while this is
     * true is closed immediately, so [close] cannot miss a connector that
     * finished just after it ran.
     */
    private val closed = AtomicBoolean(false)

    /** The listener that recorder events go to, if any. */
    internal val recorder = AtomicReference<TraceEventListener?>()

    val listener: TraceTransferClient = TracerConnection(this)

    // Returns a running client, starting one only when none exists or the stored one has stopped.
    // It uses double-checked locking: a lock-free read first, then a second check under the lock.
    internal suspend fun ensureConnected(): TracerClient {
        // A closed host must not come back to life, or the client it starts
        // would be left running with nothing left to close it.
        if (closed.get()) throw TraceException(503, "The tracer is closed.")
        // Fast path without the lock. A stored client that is no longer running falls through to
        // be replaced.
        connection?.let { if (it.isRunning) return it }
        return lock.withLock {
            if (closed.get()) throw TraceException(503, "The tracer is closed.")
            // Checked again because another caller may have started a client while this one waited
            // for the lock.
            connection?.let { if (it.isRunning) return it }
            // Not cancellable: once it exists, an aborted call must still
            // store the connection, or close() could never close that process.
            withContext(NonCancellable) {
                // The tracer's pushed messages go to handleMessage, and its loss goes to stopAll.
                val client = TracerClient.start(argsProvider(), ::handleMessage, ::stopAll)
                // Stored before the lock is released; @Volatile lets the lock-free fast path in
                // other threads see it.
                connection = client
                // Checked after storing it: close() sets the flag before it reads the connection,
                // so a close running now either finds this client or is seen here.
                if (closed.get()) {
                    client.close()
                    throw TraceException(503, "The tracer is closed.")
                }
                client
            }
        }
    }

    // An unknown or already removed key fails with 404, which also makes deleteSession and
    // fetchSessionByToken fail for such keys.
    private fun findSession(key: String): TraceSession =
        sessions.get()[key] ?: throw TraceException(404, "That trace session is gone.")

    // Runs for every message the client receives.
    internal fun handleMessage(message: Message) {
        // Recorder events are told apart from session events by the event name alone.
        when (message.event) {
            "recorder" -> {
                // An event with no line carries nothing to deliver.
                val line = message.line ?: return
                // A missing connection becomes an empty string and a missing dropped count becomes
                // 0.
                recorder.get()?.onEvent(message.connection ?: "", message.dropped ?: 0, line)
                return
            }
            "recorder-gone" -> {
                recorder.get()?.onStatus(
                    message.connection ?: "",
                    message.reason ?: "The program disconnected.",
                )
                return
            }
        }
        // A message for no known session has nobody to hand it to.
        val session = message.session?.let { sessions.get()[it] } ?: return
        // Events not named here are ignored.
        when (message.event) {
            "disconnected" -> session.postProcessExit(message.reason ?: "The program exited.")
            "connected" -> message.process?.let {
                // The working directory is read again for each message, so a change made through
                // workDirProvider applies to later processes.
                session.postProcess(describeProcess(it, workDirProvider()?.toString()))
            }
            "ended" -> session.postEnded(message.reason ?: "Stopped.", timeProvider())
            "samples" -> message.batch?.let { session.postSamples(it) }
        }
    }

    /** The tracer is gone, so no trace can continue: stop them all. */
    internal fun stopAll(reason: String) {
        // Works on the map as it is now; a session registered after this read is not ended.
        for (session in sessions.get().values) session.postEnded(reason, timeProvider())
        // A recorder trace has no tracer session of its own, so its listener
        // is told here.
        recorder.get()?.onMessage(reason)
    }

    // The process list has a 20-second timeout.
    override suspend fun fetchProcesses(): TracerProcessesResponse {
        val connection = ensureConnected()
        val found = connection.request(Command(0L, "processes"), 20000L)
        val processes = found.processes.orEmpty()
        val workDirStr = workDirProvider()?.toString()
        // Describing processes can touch the file system (real paths and project-root lookup).
        // runInterruptible keeps that off the caller's thread and interrupts it if the call is
        // cancelled.
        val described = runInterruptible(Dispatchers.IO) {
            processes.map { describeProcess(it, workDirStr) }
        }
        // Usable processes first, then by pid.
        val sorted = described.sortedWith(
            compareByDescending<TracedProcessResponse> { it.usable }
                .thenBy { it.pid },
        )
        // Adapters and OS come from the client's hello, so they reflect whichever tracer process
        // is connected.
        val hello = connection.hello
        return TracerProcessesResponse(
            sorted,
            hello.adapters.map {
                TraceAdapterResponse(
                    it.id,
                    it.runtime,
                    it.capabilities,
                    it.unavailable,
                )
            },
            hello.os,
        )
    }

    // Sends attach for pid and start time, waits up to 45 seconds, and opens a session from the
    // attachment in the reply.
    override suspend fun fetchSessionRange(
        pid: Long,
        startedAt: Long,
        intervalMs: Int?,
        exact: Boolean,
    ): TraceSessionResponse {
        val connection = ensureConnected()
        val reply = connection.request(
            Command(0L, "attach", pid = pid, startedAt = startedAt, intervalMs = intervalMs, exact = exact),
            45000L,
        )
        return openSession(reply.attached)
    }

    // Like fetchSessionRange but sends start with the project and cwd, and allows 60 seconds.
    override suspend fun fetchSessionByKey(
        target: String,
        root: String?,
        intervalMs: Int?,
        exact: Boolean,
    ): TraceSessionResponse {
        val connection = ensureConnected()
        val reply = connection.request(
            Command(0L, "start", target = target, root = root, intervalMs = intervalMs, exact = exact),
            60000L,
        )
        return openSession(reply.attached)
    }

    /** Resets the session's samples and describes it afresh. */
    override suspend fun findSessionByName(name: String): TraceSessionResponse {
        // A missing session fails with 404 before anything is reset.
        val session = findSession(name)
        session.postReset()
        return describeSession(session, "project")
    }

    private suspend fun openSession(attached: Attached?): TraceSessionResponse {
        // A reply without an attachment gets 502 and no session is created.
        if (attached == null) throw TraceException(502, "The tracer did not say what it is following.")
        // The session is registered inside the same block, so it only becomes visible in the map
        // once fully built.
        val session = withContext(Dispatchers.IO) {
            StartTraceSession(attached, this@TracerHost)(this)
        }
        return describeSession(session, "project")
    }

    /**
     * Asks the tracer how to start a traced program and opens a session that
     * waits for it, described by a placeholder process until it connects.
     */
    override suspend fun fetchSessionById(adapter: String, intervalMs: Int?): TraceSessionResponse {
        val connection = ensureConnected()
        val reply = connection.request(
            Command(0L, "launch", adapter = adapter, intervalMs = intervalMs),
            20000L,
        )
        val launch = reply.launch
            ?: throw TraceException(502, "The tracer did not say how to start the program.")
        // If the hello lists no adapter with this id, adapterInfo is null and the placeholder's
        // capabilities are empty.
        val adapterInfo = connection.hello.adapters.firstOrNull { it.id == launch.adapter }
        val now = timeProvider()
        // For example, runtime "node" gives the name "Node program".
        val label = launch.runtime.replaceFirstChar { it.uppercase(Locale.ROOT) }
        // Pid 0 and the current time stand in until the program connects; the process is marked
        // usable and not owned by the project.
        val placeholder = TracedProcessResponse(
            0L,
            now,
            "$label program",
            "",
            "",
            launch.runtime,
            launch.adapter,
            true,
            adapterInfo?.capabilities.orEmpty(),
            "Waiting for a program started with tracing.",
            false,
        )
        val session = withContext(Dispatchers.IO) {
            StartLaunchSession(launch, placeholder, adapterInfo, this@TracerHost)(this)
        }
        return describeSession(session, "project")
    }

    /**
     * Stores a new session, dropping ended sessions while there are more than
     * [maxSessions]. Every session that left the map has its inbox closed.
     */
    internal fun registerSession(session: TraceSession) {
        // Retries until no other thread changed the map between the read and the swap. Example:
        // maxSessions 8, eight stored and the oldest ended, so adding a ninth drops that oldest
        // ended one. If none has ended, the map keeps all nine.
        var previous: Map<String, TraceSession>
        var next: LinkedHashMap<String, TraceSession>
        do {
            previous = sessions.get()
            next = LinkedHashMap(previous)
            next[session.id] = session
            while (next.size > maxSessions) {
                // Pruning takes the first ended session in insertion order, so older ended
                // sessions go first.
                val ended = next.values.firstOrNull { it.state == "ended" } ?: break
                next.remove(ended.id)
            }
        } while (!sessions.compareAndSet(previous, next))
        // Runs only after the swap succeeds, so retries never close anything. The identity test
        // also closes a session that a new one with the same id replaced.
        previous.values.filter { next[it.id] !== it }.forEach { it.closeInbox() }
    }

    private suspend fun describeSession(session: TraceSession, project: String): TraceSessionResponse =
        session.snapshot(project)

    override suspend fun attachSession(key: String, project: String): TraceSessionResponse =
        describeSession(findSession(key), project)

    override suspend fun fetchSessionByToken(token: String): TraceSessionResponse {
        // Mark the session ended first, then ask a running tracer to detach it.
        val session = findSession(token)
        // An already ended session is only described again, and no detach is sent.
        if (session.state != "ended") {
            session.postEnded("Stopped.", timeProvider())
            // Uses only an existing client and never starts one, so stopping a session cannot
            // launch a tracer.
            connection?.let { connection ->
                if (connection.isRunning) {
                    try {
                        // Detach has a 10-second timeout.
                        connection.request(
                            Command(0L, "detach", session = token),
                            10000L,
                        )
                    } catch (e: TraceException) {
                        // The session is already ended here; a failed detach is ignored.
                    }
                }
            }
        }
        return describeSession(session, "project")
    }

    override suspend fun deleteSession(key: String) {
        // Stop the trace before forgetting it, so the tracer is still told to detach.
        fetchSessionByToken(key)
        // getAndUpdate returns the map from before the removal, so looking up the key in it gives
        // the session that was taken out. It is null if another call removed it first.
        val removed = sessions.getAndUpdate { it - key }[key]
        removed?.closeInbox()
    }

    // Reversed, so the newest sessions come first.
    override suspend fun listSessions(): List<TraceSessionResponse> =
        sessions.get().values.reversed().map { it.snapshot("project", 0) }

    override fun close() {
        // Set first so that any ensureConnected running at the same time refuses or closes the
        // client it just started.
        closed.set(true)
        scope.cancel()
        // A client stored after this line is closed by ensureConnected, which checks the flag
        // again after storing one.
        connection?.close()
    }

    internal fun describeProcess(info: ProcessInfo, workDir: String?): TracedProcessResponse {
        // With no working directory, no process counts as the project's.
        val ownedByProject = workDir != null && ProcessMatcher.matches(
            command = info.command,
            args = info.args,
            cwd = info.cwd,
            workDir = workDir,
        )
        // A process whose project root cannot be resolved is still listed, without it.
        val projectRoot = runCatching { ProcessPathResolver.resolveProjectRoot(info) }.getOrNull()
        return TracedProcessResponse(
            info.pid,
            info.startedAt,
            info.name,
            info.command,
            info.args,
            info.runtime,
            info.adapter,
            info.usable,
            info.capabilities,
            info.detail,
            ownedByProject,
            info.ports,
            info.listens,
            projectRoot,
        )
    }

    /** Tells whether a process belongs to the working tree. */
    companion object ProcessMatcher {
        /**
         * Whether a process belongs to this project: its command or working
         * directory lies inside the working tree, or its arguments name a path
         * inside it.
         */
        fun matches(command: String, args: String, cwd: String?, workDir: String): Boolean {
            // Example: workDir /proj matches command /proj/bin/app, or an argument naming
            // /proj/vite.config.ts, or cwd /proj/web.
            if (isUnderPath(command, workDir) || containsPath(args, workDir)) return true
            return cwd != null && isUnderPath(cwd, workDir)
        }

        /**
         * The forms the working tree can appear as: the given path and, where
         * it resolves, its real path, both without trailing slashes.
         */
        private fun roots(workDir: String): List<String> =
            listOfNotNull(workDir, runCatching { Path.of(workDir).toRealPath().toString() }.getOrNull())
                .map { it.trimEnd('/') }
                .distinct()

        /**
         * Both an exact match and a "/" boundary are required: with workDir /proj, /proj/a matches
         * but /projx does not.
         */
        private fun isUnderPath(path: String, workDir: String): Boolean =
            roots(workDir).any { path == it || path.startsWith("$it/") }

        /**
         * Whether an argv string names a path inside the working tree. A plain
         * `contains` would misfire on any path the tree is a prefix of, such as
         * `/usr/local/myapp-beta` against a working tree at `/usr/local/myapp`.
         * Require an argv-separator (whitespace, quote or equals) on the left
         * and a path separator, whitespace, quote or colon on the right; that
         * covers real paths (`/proj/node_modules/.bin/vite`, `--config=/proj`,
         * `"/proj/vite.config.ts"`, `/proj:dev`) while rejecting prefix
         * collisions.
         */
        private fun containsPath(text: String, workDir: String): Boolean {
            // An empty argument string cannot contain a path.
            if (text.isEmpty()) return false
            for (root in roots(workDir)) {
                var from = 0
                while (true) {
                    val idx = text.indexOf(root, from)
                    if (idx < 0) break
                    // The characters before the match must be the start of the text, whitespace,
                    // =, ' or ".
                    val leftOk = idx == 0 || text[idx - 1].isWhitespace() || text[idx - 1] in "='\""
                    val rightIdx = idx + root.length
                    val rightOk = rightIdx == text.length ||
                        text[rightIdx] == '/' ||
                        text[rightIdx].isWhitespace() ||
                        text[rightIdx] in "'\":"
                    if (leftOk && rightOk) return true
                    // Searching again one character later lets a later, properly bounded
                    // occurrence count. For example, "/proj-old /proj" fails at the first match
                    // because of "-" and succeeds at the second, which ends the text.
                    from = idx + 1
                }
            }
            return false
        }
    }
}
