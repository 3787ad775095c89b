/*
 * Aggregates sampled call stacks and executed-function reports from a traced process into
 * per-frame, per-path and per-file counts, and builds a snapshot response from them. Callers post
 * events through the public methods into an unbounded channel. One coroutine drains that channel
 * and applies each event in order, so the maps and counters below are only touched from that loop.
 * The session tracks connected processes so it can switch between waiting and running. Ended is
 * terminal for process and sample events. When the resolver's version changes, the resolved
 * attribution is rebuilt from the retained recent batches.
 */
package com.altatix.tracer.host

import app.recorder.FrameResolver
import app.recorder.TraceException
import com.altatix.client.response.ExecutedFunctionResponse
import com.altatix.client.response.HotFunctionResponse
import com.altatix.client.response.TraceFrameResponse
import com.altatix.client.response.TraceLaunchResponse
import com.altatix.client.response.TraceSessionResponse
import com.altatix.client.response.TracedProcessResponse
import com.altatix.tracer.protocol.FoldedStack
import com.altatix.tracer.protocol.Frame
import com.altatix.tracer.protocol.SampleBatch
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * One recording session: folded-stack samples from a traced process, attributed to frames that resolve to
 * user code, the recent sample windows, and the executed-function line coverage. When the last connected
 * process stops, the session goes `waiting` until the command is run again.
 *
 * All mutation runs on one coroutine: the public methods enqueue events and [snapshot] waits for the reply.
 */
class TraceSession(
    val id: String,
    process: TracedProcessResponse,
    private val adapter: String,
    private val note: String,
    private val intervalMs: Int,
    private val capabilities: List<String>,
    private val startedAt: Long,
    private val resolver: FrameResolver,
    scope: CoroutineScope,
    private val launch: TraceLaunchResponse? = null,
    private val exact: Boolean = false,
    private val maxFunctions: Int = 20_000,
    private val maxPaths: Int = 2_000,
) {
    /**
     * Public and volatile so readers outside the session coroutine see the latest process that the
     * loop has assigned.
     */
    @JvmField
    @Volatile
    var process: TracedProcessResponse = process

    /**
     * Starts as waiting when a launch is given, because no process has connected yet; only the
     * event loop changes it.
     */
    @Volatile
    var state: String = if (launch != null) "waiting" else "running"
        private set
    private var reason: String? = null
    private var endedAt: Long? = null
    private var samples: Long = 0
    private var idle: Long = 0
    private var dropped: Long = 0
    private var gaps: Long = 0
    private var windows: Long = 0
    private var unresolvedSamples: Long = 0
    private var overflowed: Boolean = false
    /**
     * Count of started processes not yet matched by an exit; the state drops to waiting only when
     * it returns to zero.
     */
    private var connected = 0

    private val executedFunctions = LinkedHashMap<RanKey, FunctionStats>()
    private val fileSamples = HashMap<String, Long>()
    private val frameStats = HashMap<Key, FrameStats>()
    private val recentBatches = ArrayDeque<SampleBatch>()
    /**
     * Compared against the resolver's current version in refreshStacks to detect that earlier
     * resolutions are stale.
     */
    private var resolverVersion = resolver.version()
    /**
     * Memo of resolver results per frame key; cleared whenever the version changes or the session
     * resets.
     */
    private val resolvedCache = HashMap<Key, Resolved>()
    /**
     * Keyed by the resolved frames' keys, outermost first, so identical user-code call chains
     * share one entry.
     */
    private val pathStats = HashMap<List<Key>, PathStats>()
    private var lastBatch: SampleBatch? = null
    /**
     * Unlimited capacity means trySend only fails once the channel is closed.
     */
    private val inbox = Channel<TraceEvent>(capacity = Channel.UNLIMITED)

    private sealed interface TraceEvent {
        class ProcessStarted(val process: TracedProcessResponse) : TraceEvent

        class ProcessExited(val reason: String) : TraceEvent

        class SamplesReceived(val batch: SampleBatch) : TraceEvent

        data object ResetEvent : TraceEvent {
            override fun toString(): String = "Reset"
        }

        class SessionEnded(val reason: String, val endedAt: Long) : TraceEvent

        class SnapshotRequest(
            val filter: String,
            val limit: Int,
            val deferred: CompletableDeferred<TraceSessionResponse>,
        ) : TraceEvent
    }

    /**
     * The loop runs events strictly in arrival order. A failing event only fails its own snapshot
     * request, and the loop continues. Cancellation fails the current snapshot and is rethrown so
     * the coroutine stops. When the coroutine completes, any queued snapshots are failed.
     */
    init {
        scope.launch(CoroutineName("trace-session-$id")) {
            for (event in inbox) {
                try {
                    dispatch(event)
                } catch (e: CancellationException) {
                    (event as? TraceEvent.SnapshotRequest)?.deferred?.completeExceptionally(
                        TraceException(404, "That trace session is gone.")
                    )
                    throw e
                } catch (e: Exception) {
                    (event as? TraceEvent.SnapshotRequest)?.deferred?.completeExceptionally(
                        TraceException(500, "The session could not be read: ${e.message}")
                    )
                }
            }
        }.invokeOnCompletion { failPendingSnapshots(it) }
    }

    /**
     * Closing first makes later snapshot calls fail immediately. Draining then completes every
     * queued snapshot with a 404 so no caller waits forever; other queued events are discarded.
     */
    private fun failPendingSnapshots(cause: Throwable?) {
        inbox.close()
        val failure = TraceException(404, "That trace session is gone.")
        while (true) {
            val event = inbox.tryReceive().getOrNull() ?: break
            (event as? TraceEvent.SnapshotRequest)?.deferred?.completeExceptionally(failure)
        }
    }

    private fun dispatch(event: TraceEvent) {
        when (event) {
            is TraceEvent.ProcessStarted -> applyProcess(event.process)
            is TraceEvent.ProcessExited -> applyProcessExit(event.reason)
            is TraceEvent.SamplesReceived -> applySamples(event.batch)
            TraceEvent.ResetEvent -> resetState()
            is TraceEvent.SessionEnded -> applyEnded(event.reason, event.endedAt)
            is TraceEvent.SnapshotRequest -> event.deferred.complete(buildResponse(event.filter, event.limit))
        }
    }

    /**
     * The line is left out, so every line of one function shares a single FrameStats and cache
     * entry.
     */
    private fun Frame.key(): Key = Key(owner, function, file)

    private fun applyProcess(process: TracedProcessResponse) {
        if (state == "ended") return
        // Each start increments the counter, even when the same process reconnects.
        connected++
        this.process = process
        state = "running"
        reason = null
    }

    private fun applyProcessExit(reason: String) {
        if (state == "ended") return
        // Clamped at zero so an exit without a matching start cannot push the counter negative.
        connected = max(connected - 1, 0)
        if (connected == 0) {
            state = "waiting"
            this.reason = reason + " Run it again with the same command to keep recording."
        }
    }

    private fun applySamples(batch: SampleBatch) {
        if (state == "ended") return
        windows++
        samples += batch.samples
        idle += batch.idle
        dropped += batch.dropped
        if (batch.dropped > 0) gaps++
        lastBatch = batch
        // Runs before this batch joins recentBatches; otherwise a version change would replay the
        // new batch here and again in the loop below, counting it twice.
        refreshStacks()
        recentBatches.addLast(batch)
        // Only the last 120 batches are kept, so attribution rebuilt after a version change covers
        // just that window, while self and total keep their full history.
        while (recentBatches.size > 120) recentBatches.removeFirst()
        for (stack in batch.stacks) {
            val weight = stack.count.toLong()
            val keys = stack.frames.map { it.key() }
            val seen = HashSet<Key>()
            for ((index, frame) in stack.frames.withIndex()) {
                // New frames are created only below maxFunctions. Past that, the frame is skipped
                // and overflowed is set, while frames already tracked keep counting.
                val stats = frameStats[keys[index]] ?: if (frameStats.size < maxFunctions) {
                    FrameStats(frame).also { frameStats[keys[index]] = it }
                } else {
                    overflowed = true
                    null
                } ?: continue
                // A frame that appears twice in one stack, as in recursion, adds its weight to
                // total only once.
                if (!seen.add(keys[index])) continue
                stats.total += weight
                // Index 0 is the frame that is running when sampled, so only it gets self time.
                if (index == 0) stats.self += weight
                frame.line?.let { line ->
                    if (stats.lineSamples.size < 64 || line in stats.lineSamples) {
                        stats.lineSamples.merge(line, weight, Long::plus)
                    }
                }
            }
            attributeStack(stack, keys, weight)
        }
        for (executed in batch.executed) {
            val key = RanKey(executed.function, executed.file, executed.line)
            // Capped like frameStats, but reaching the cap does not set overflowed.
            val stats = executedFunctions[key] ?: if (executedFunctions.size < maxFunctions) {
                FunctionStats(
                    firstRunAt = batch.windowStart +
                        executed.slot * (batch.windowEnd - batch.windowStart) / 4
                ).also { executedFunctions[key] = it }
            } else {
                null
            } ?: continue
            stats.calls += executed.calls
            stats.detailed = stats.detailed || executed.detailed
            // The size check comes before addAll, so one batch can push the set past 2,000.
            if (stats.lines.size < 2_000) stats.lines.addAll(executed.lines)
        }
    }

    /**
     * Clears only the counts; state, reason, connected, endedAt and resolverVersion stay as they
     * are.
     */
    private fun resetState() {
        frameStats.clear()
        pathStats.clear()
        executedFunctions.clear()
        fileSamples.clear()
        recentBatches.clear()
        resolvedCache.clear()
        samples = 0
        idle = 0
        dropped = 0
        gaps = 0
        windows = 0
        unresolvedSamples = 0
        overflowed = false
        lastBatch = null
    }

    /**
     * Called for every batch and every snapshot, but it only works when the resolver's version has
     * moved. It then rebuilds appSelf, path, file and unresolved counts from the retained batches.
     * Self, total and line counts do not depend on resolution, so they are kept.
     */
    private fun refreshStacks() {
        val version = resolver.version()
        if (version == resolverVersion) return
        resolverVersion = version
        resolvedCache.clear()
        pathStats.clear()
        fileSamples.clear()
        frameStats.values.forEach { it.appSelf = 0 }
        unresolvedSamples = 0
        for (batch in recentBatches) {
            for (stack in batch.stacks) {
                attributeStack(stack, stack.frames.map { it.key() }, stack.count.toLong())
            }
        }
    }

    private fun attributeStack(stack: FoldedStack, keys: List<Key>, weight: Long) {
        // Indexes stay in stack order, so the first entry is the resolved frame nearest the
        // running frame.
        val resolvedIndexes = stack.frames.indices.filter { index ->
            resolve(keys[index], stack.frames[index]).path != null
        }
        if (resolvedIndexes.isEmpty()) {
            // No frame resolved: count the samples against the first frame that looks like user code.
            unresolvedSamples += weight
            stack.frames.firstOrNull { isUserFrame(it) }?.file?.let { file ->
                if (fileSamples.size < 200 || file in fileSamples) {
                    fileSamples.merge(file, weight, Long::plus)
                }
            }
            return
        }
        // Application self time goes to the innermost resolved frame. For example, with frames
        // [libc, util, main] where only util and main resolve, util gets the weight and the path
        // key is [main, util].
        frameStats[keys[resolvedIndexes[0]]]?.appSelf += weight
        val orderedIndexes = resolvedIndexes.reversed()
        val pathKey = orderedIndexes.map { keys[it] }
        // Paths beyond maxPaths are ignored without setting overflowed.
        val path = pathStats[pathKey] ?: if (pathStats.size < maxPaths) {
            val pathFrames = orderedIndexes.map { index ->
                stack.frames[index].toResponse(resolve(keys[index], stack.frames[index]), stack.frames[index].line)
            }
            PathStats(pathFrames).also { pathStats[pathKey] = it }
        } else {
            null
        } ?: return
        path.totalSamples += weight
    }

    private fun resolve(key: Key, frame: Frame): Resolved = resolvedCache.getOrPut(key) {
        resolver.resolve(frame)
    }

    /**
     * The line is passed separately so hot functions can report their busiest line instead of the
     * frame's own line.
     */
    private fun Frame.toResponse(resolved: Resolved, line: Int?): TraceFrameResponse = TraceFrameResponse(
        function = function,
        owner = owner,
        file = file,
        line = line,
        path = resolved.path,
        match = resolved.match,
    )

    private fun applyEnded(reason: String, endedAt: Long) {
        if (state == "ended") return
        state = "ended"
        this.reason = reason
        this.endedAt = endedAt
    }

    /**
     * Divides by all samples, including those never attributed. For example, 30 out of 120 gives
     * 0.25.
     */
    private fun fraction(part: Long): Double = if (samples == 0L) 0.0 else part.toDouble() / samples

    /**
     * Like the other post methods, the event is dropped without error once the inbox is closed.
     */
    fun postProcess(process: TracedProcessResponse) {
        inbox.trySend(TraceEvent.ProcessStarted(process))
    }

    fun postProcessExit(reason: String) {
        inbox.trySend(TraceEvent.ProcessExited(reason))
    }

    fun postSamples(batch: SampleBatch) {
        inbox.trySend(TraceEvent.SamplesReceived(batch))
    }

    fun postReset() {
        inbox.trySend(TraceEvent.ResetEvent)
    }

    fun postEnded(reason: String, endedAt: Long) {
        inbox.trySend(TraceEvent.SessionEnded(reason, endedAt))
    }

    /**
     * Suspends until the loop reaches this request. Because the loop is sequential, the reply
     * reflects every event posted before it.
     */
    suspend fun snapshot(filter: String, limit: Int = 60): TraceSessionResponse {
        val deferred = CompletableDeferred<TraceSessionResponse>()
        inbox.trySend(TraceEvent.SnapshotRequest(filter, limit, deferred)).onFailure {
            throw TraceException(404, "That trace session is gone.")
        }
        return deferred.await()
    }

    /**
     * The loop still processes events already queued, then exits, and its completion handler fails
     * anything left over.
     */
    fun closeInbox() {
        inbox.close()
    }

    private fun buildResponse(filter: String, limit: Int): TraceSessionResponse {
        refreshStacks()
        // Any filter other than "all" restricts results to frames the resolver maps to a path.
        val projectOnly = filter != "all"
        val ran = executedFunctions.entries.mapNotNull { (key, stats) ->
            val frame = Frame(function = key.function, file = key.file, line = key.line)
            // Executed functions carry no owner, so they are looked up with a null owner and share
            // the cache with owner-less frames.
            val resolved = resolve(Key(null, key.function, key.file), frame)
            if (resolved.path == null) {
                null
            } else {
                ExecutedFunctionResponse(
                    frame = frame.toResponse(resolved, frame.line),
                    calls = stats.calls,
                    lines = stats.lines.toList(),
                    firstRunAt = stats.firstRunAt,
                    detailed = stats.detailed,
                )
            }
        }
            .sortedWith(
                compareBy<ExecutedFunctionResponse> { it.firstRunAt }
                    .thenBy { it.frame.path }
                    .thenBy { it.frame.line ?: 0 }
            )
            .take(300)

        // A limit of zero or less skips the hot-function ranking entirely.
        val hot = if (limit <= 0) {
            emptyList()
        } else {
            frameStats.entries
                .map { Triple(it.key, it.value, resolve(it.key, it.value.frame)) }
                .filter { !projectOnly || it.third.path != null }
                .sortedWith(
                    compareByDescending<Triple<Key, FrameStats, Resolved>> {
                        // Project-only mode ranks by application self time, otherwise by raw self
                        // time; ties are broken by total.
                        if (projectOnly) it.second.appSelf else it.second.self
                    }.thenByDescending { it.second.total }
                )
                .take(limit)
                .map { (_, stats, resolved) ->
                    val topLine = stats.lineSamples.maxByOrNull { it.value }?.key
                    val self = if (projectOnly) stats.appSelf else stats.self
                    HotFunctionResponse(
                        frame = stats.frame.toResponse(resolved, topLine),
                        selfSamples = self,
                        totalSamples = stats.total,
                        selfFraction = fraction(self),
                        totalFraction = fraction(stats.total),
                        topLine = topLine,
                    )
                }
        }

        // The hot path comes only from the latest batch: its heaviest stack, which in project-only
        // mode must contain at least one resolved frame.
        val hotPath = lastBatch?.stacks
            ?.filter { stack -> !projectOnly || stack.frames.any { frame -> resolve(frame.key(), frame).path != null } }
            ?.maxByOrNull { it.count }
        // Reversed so the outermost frame comes first; project-only mode drops unresolved frames.
        val hotFrames = hotPath?.frames
            ?.reversed()
            ?.map { frame -> frame.toResponse(resolve(frame.key(), frame), frame.line) }
            ?.filter { frame -> !projectOnly || frame.path != null }
            .orEmpty()

        // Unlike hotPath, this covers every retained resolved path, so it reflects the history
        // rather than the latest window.
        val majority = pathStats.values.maxByOrNull { it.totalSamples }
        val majorityFrames = majority?.pathFrames.orEmpty()

        // The five files with the most samples from stacks that resolved no frame.
        val files = fileSamples.entries
            .sortedByDescending { it.value }
            .take(5)
            .map { it.key }

        // Arguments are positional, so their order must match the response constructor exactly.
        return TraceSessionResponse(
            id,
            process,
            adapter,
            "sampled",
            note,
            intervalMs,
            state,
            reason,
            startedAt,
            endedAt,
            lastBatch?.windowEnd,
            samples,
            idle,
            dropped,
            gaps,
            windows,
            hot,
            hotFrames,
            hotPath?.thread,
            hotPath?.count ?: 0,
            majorityFrames,
            majority?.totalSamples ?: 0L,
            capabilities,
            launch,
            connected,
            exact,
            ran,
            files,
            unresolvedSamples,
            overflowed,
        )
    }

    /**
     * Identity of a stack frame, ignoring the line.
     */
    private data class Key(val owner: String?, val function: String, val file: String?)

    /**
     * Self and total count raw samples; appSelf counts only samples where this frame is the
     * innermost resolved frame.
     */
    private class FrameStats(val frame: Frame) {
        var self: Long = 0
        var total: Long = 0
        var appSelf: Long = 0
        val lineSamples = HashMap<Int, Long>()
    }

    /**
     * Includes the line, so one function reported at different lines keeps separate entries.
     */
    private data class RanKey(val function: String, val file: String?, val line: Int?)

    private class FunctionStats(val firstRunAt: Long) {
        var calls: Long = 0
        var detailed: Boolean = false
        /**
         * Sorted, so the lines come out in ascending order in the response.
         */
        val lines = sortedSetOf<Int>()
    }

    private class PathStats(val pathFrames: List<TraceFrameResponse>) {
        var totalSamples: Long = 0
    }

    private companion object {
        private val ignoredFileFragments = listOf(
            "node_modules",
            "/.vite/",
            "/usr/",
            "/opt/homebrew/",
            "/Library/",
            "/System/",
            "/rustc/",
            "/go/src/",
            "/.cargo/registry/",
            "site-packages",
            "/lib/python",
        )
        private val ignoredOwnerPrefixes = listOf(
            "java.",
            "javax.",
            "jdk.",
            "sun.",
            "com.sun.",
            "kotlin.",
            "kotlinx.",
            "scala.",
            "io.netty.",
            "org.springframework.",
            "org.apache.",
            "io.ktor.",
            "com.fasterxml.",
            "tools.jackson.",
        )

        // Frames from dependencies, runtimes and system locations do not count as user code.
        fun isUserFrame(frame: Frame): Boolean {
            val file = frame.file ?: return false
            // Runtime-internal files starting with "node:" or "<" are excluded along with the
            // listed fragments.
            if (ignoredFileFragments.any { file.contains(it) } || file.startsWith("node:") || file.startsWith("<")) {
                return false
            }
            val owner = frame.owner
            if (owner != null && ignoredOwnerPrefixes.any { owner.startsWith(it) }) return false
            // A native frame counts as user code only if its file contains a slash or its owner
            // does not start with "lib". For example, owner "libc.so" with file "libc" is
            // rejected.
            return !frame.native || file.contains('/') || owner?.startsWith("lib") != true
        }
    }
}
