/*
 * The tracer sidecar (protocol 5): reads one Command a line on stdin, answers each with a Message
 * whose `reply` is the command's id (with `error` on refusal), and writes events as they happen.
 * stdout carries protocol lines only; diagnostics go to stderr. Started by TracerClient from the
 * app's class path; exits on `shutdown` or at the end of stdin.
 */
package com.altatix.tracer.sidecar

import app.recorder.ScopedHandle
import com.altatix.client.Json
import com.altatix.tracer.adapter.JvmAdapter
import com.altatix.tracer.adapter.ProcessCandidate
import com.altatix.tracer.adapter.TraceOptions
import com.altatix.tracer.adapter.Window
import com.altatix.tracer.protocol.Attached
import com.altatix.tracer.protocol.Command
import com.altatix.tracer.protocol.Hello
import com.altatix.tracer.protocol.Launch
import com.altatix.tracer.protocol.Message
import com.altatix.tracer.protocol.SampleBatch
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.system.exitProcess

private const val PROTOCOL = 5

/** Commands that wait on other processes; they run beside the reader, so they hold up no other command. */
private val SLOW = setOf("processes", "attach", "start", "launch", "instrument")

fun main() {
    // Only Out writes the real stdout: whatever else prints lands on stderr.
    System.setOut(System.err)
    val sidecar = Sidecar()
    val slow = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    val input = System.`in`.bufferedReader()
    while (true) {
        val line = input.readLine() ?: break
        if (line.isBlank()) continue
        val command = runCatching { Json.mapper.readValue(line, Command::class.java) }.getOrElse {
            System.err.println("[sidecar] not a command: $line")
            continue
        }
        if (command.op in SLOW) slow.execute { sidecar.answer(command) } else sidecar.answer(command)
        if (command.op == "shutdown") break
    }
    exitProcess(0)
}

/** Writes protocol lines to the real stdout, one whole line at a time whatever thread writes. */
internal object Out {
    private val stdout = FileOutputStream(FileDescriptor.out).bufferedWriter()

    fun send(message: Message) {
        val line = Json.write(message)
        synchronized(this) {
            stdout.write(line)
            stdout.write("\n")
            stdout.flush()
        }
    }
}

/** A command the sidecar turns down: its message goes back as the reply's `error`. */
internal class Refused(message: String) : Exception(message)

internal class Sidecar {
    /** Running sessions by id: a sampler (attach, start) or a launch session. */
    private val sessions = ConcurrentHashMap<String, ScopedHandle>()
    @Volatile
    private var collector: Collector? = null

    fun answer(command: Command) {
        val reply = try {
            reply(command)
        } catch (e: Refused) {
            Message(error = e.message)
        } catch (e: Exception) {
            System.err.println("[sidecar] ${command.op} failed: $e")
            Message(error = "${command.op} failed: ${e.message ?: e}")
        }
        Out.send(reply.copy(reply = command.id))
    }

    private fun reply(c: Command): Message = when (c.op) {
        "hello" -> Message(
            hello = Hello(PROTOCOL, ProcessHandle.current().pid(), System.getProperty("os.name"), listOf(JvmAdapter.info)),
        )
        "processes" -> Message(processes = Processes.list())
        "collect" -> Message(collector = synchronized(this) { collector ?: Collector().also { collector = it } }.info)
        "recorder-send" -> {
            val collector = collector ?: throw Refused("No recorder is connected: the collector is not open.")
            collector.send(c.connection ?: throw Refused("recorder-send needs a connection."), c.line ?: "")
            Message()
        }
        "instrument" -> {
            val process = Processes.find(c.pid ?: throw Refused("instrument needs a pid."), c.startedAt)
            JvmAdapter.loadAgent(process.pid, c.agent ?: throw Refused("instrument needs an agent jar."), c.options)
            Message()
        }
        "attach" -> attach(Processes.find(c.pid ?: throw Refused("attach needs a pid."), c.startedAt), c)
        "start" -> start(c)
        "launch" -> launch(c)
        "detach" -> {
            val session = sessions.remove(c.session ?: "") ?: throw Refused("No session ${c.session} is running.")
            session.close()
            Message()
        }
        "open-web" -> openWeb(c)
        "shutdown" -> Message()
        else -> throw Refused("Unknown op ${c.op}.")
    }

    /**
     * Opens the page `target` in the browser stand-in: node runs the attach script `agent` with the
     * URL, in `root`, and its recorder reports to this sidecar's collector. Answers the browser's pid.
     */
    private fun openWeb(c: Command): Message {
        val url = c.target ?: throw Refused("open-web needs a target URL.")
        val script = c.agent ?: throw Refused("open-web needs the attach script.")
        val collectorInfo = synchronized(this) { collector ?: Collector().also { collector = it } }.info
        val builder = ProcessBuilder("node", script, url).redirectErrorStream(true)
        c.root?.let { builder.directory(File(it)) }
        builder.environment() += mapOf("WTFCODE_TRACE_ADDR" to collectorInfo.address, "WTFCODE_TRACE_TOKEN" to collectorInfo.token)
        val browser = try {
            builder.start()
        } catch (e: IOException) {
            throw Refused("No browser is available to open that page: ${e.message}")
        }
        browser.outputStream.close()
        // The browser's output is no protocol: it goes to stderr.
        thread(isDaemon = true) { runCatching { browser.inputStream.copyTo(System.err) } }
        return Message(pid = browser.pid())
    }

    private fun options(c: Command) = TraceOptions(c.intervalMs ?: DEFAULT_INTERVAL_MS, exact = false)

    /** Follows a running JVM as a new session that ends when the JVM goes. */
    private fun attach(found: ProcessCandidate, c: Command): Message {
        val name = JvmAdapter.listed()[found.pid]
        if (name == null || found.pid == ProcessHandle.current().pid()) {
            throw Refused("Process ${found.pid} is not a JVM the Attach API can reach.")
        }
        val process = found.copy(jvmDisplayName = name)
        val options = options(c)
        val id = UUID.randomUUID().toString()
        val started = JvmAdapter.follow(process, options, batches(id)) { reason ->
            sessions.remove(id)
            Out.send(Message(event = "ended", session = id, reason = reason))
        }
        sessions[id] = started.source
        val note = "Sampled through JMX: one stack of every thread each ${options.intervalMs} ms; threads not " +
            "RUNNABLE count as idle. No exact line counts: the jvm adapter only samples" +
            (if (c.exact) ", so exact is off." else ".")
        return Message(attached = Attached(id, JvmAdapter.ID, options.intervalMs, note, Processes.info(started.process, true)))
    }

    /** Runs the command `target` in `root` under a launch plan, and follows the first JVM it starts. */
    private fun start(c: Command): Message {
        val target = c.target ?: throw Refused("start needs a target command.")
        val options = options(c)
        val token = UUID.randomUUID().toString()
        val isWindows = System.getProperty("os.name").startsWith("Windows")
        val builder = ProcessBuilder(if (isWindows) listOf("cmd", "/c", target) else listOf("sh", "-c", target))
            .redirectErrorStream(true)
        c.root?.let { builder.directory(File(it)) }
        builder.environment().putAll(JvmAdapter.plan(token, options.intervalMs).env)
        val child = builder.start()
        child.outputStream.close()
        // The program's output is no protocol: it goes to stderr.
        thread(isDaemon = true) { runCatching { child.inputStream.copyTo(System.err) } }
        val found = LinkedBlockingQueue<ProcessCandidate>()
        val watch = Watch(token) { found.offer(it) }
        try {
            val deadline = System.currentTimeMillis() + 50_000
            var exitedAt = Long.MAX_VALUE
            while (true) {
                found.poll(250, TimeUnit.MILLISECONDS)?.let { return attach(it, c) }
                val now = System.currentTimeMillis()
                if (!child.isAlive) exitedAt = minOf(exitedAt, now)
                // A JVM it started may still turn up just after the command itself exits.
                if (now - exitedAt > 2000) throw Refused("The command exited (code ${child.exitValue()}) before a JVM started.")
                if (now > deadline) throw Refused("No JVM started by the command within 50 s.")
            }
        } finally {
            watch.close()
        }
    }

    /** Hands out a launch plan and follows every JVM started under it until detached. */
    private fun launch(c: Command): Message {
        if (c.adapter != null && c.adapter != JvmAdapter.ID) throw Refused("No ${c.adapter} adapter in this build.")
        val options = options(c)
        val id = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString()
        val plan = JvmAdapter.plan(token, options.intervalMs)
        sessions[id] = LaunchSession(id, token, options)
        return Message(launch = Launch(id, JvmAdapter.ID, JvmAdapter.ID, options.intervalMs, plan.env, plan.shell, plan.note))
    }

    /** Each JVM started under the plan: `connected`, `samples`, then `disconnected` when it exits. */
    private inner class LaunchSession(id: String, token: String, options: TraceOptions) : ScopedHandle {
        @Volatile
        private var stopped = false
        private val followers = ConcurrentHashMap<Long, ScopedHandle>()
        private val batches = batches(id)
        private val watch = Watch(token) { process ->
            Out.send(Message(event = "connected", session = id, process = Processes.info(process, true)))
            try {
                val started = JvmAdapter.follow(process, options, batches) { reason ->
                    followers.remove(process.pid)
                    Out.send(Message(event = "disconnected", session = id, reason = reason))
                }
                followers[process.pid] = started.source
                if (stopped) started.source.close()
            } catch (e: Exception) {
                Out.send(Message(event = "disconnected", session = id, reason = "Could not follow it: ${e.message ?: e}"))
            }
        }

        override fun close() {
            stopped = true
            watch.close()
            followers.values.forEach { it.close() }
        }
    }

    /** Turns a session's windows into numbered `samples` events. */
    private fun batches(session: String): (Window, Long, Long) -> Unit {
        val seq = AtomicLong()
        return { window, start, end ->
            val batch = SampleBatch(
                seq.incrementAndGet(), start, end, window.samples, window.idle, window.dropped, window.stacks, window.executed,
            )
            Out.send(Message(event = "samples", session = session, batch = batch))
        }
    }

    private companion object {
        const val DEFAULT_INTERVAL_MS = 20
    }
}

/**
 * Looks every half second for new JVMs started under the plan with [token] and hands each to
 * [onFound] once. A JVM is looked at once it is a second old, when it answers attach.
 */
private class Watch(private val token: String, private val onFound: (ProcessCandidate) -> Unit) : ScopedHandle {
    @Volatile
    private var stopped = false
    private val seen = HashSet<Long>()
    private val self = ProcessHandle.current().pid()

    init {
        thread(isDaemon = true, name = "launch-watch") {
            while (!stopped) {
                runCatching { look() }.onFailure { System.err.println("[sidecar] watching for JVMs: $it") }
                Thread.sleep(500)
            }
        }
    }

    private fun look() {
        for ((pid, name) in JvmAdapter.listed()) {
            if (pid == self || pid in seen) continue
            val process = Processes.candidate(ProcessHandle.of(pid).orElse(null) ?: continue, name)
            if (System.currentTimeMillis() - process.startedAt < 1000) continue
            seen.add(pid)
            val ours = runCatching { JvmAdapter.carries(pid, token) }.getOrDefault(false)
            if (ours && !stopped) onFound(process)
        }
    }

    override fun close() {
        stopped = true
    }
}
