/*
 * The jvm adapter of the tracer sidecar: finds JVMs through the Attach API, samples their threads
 * through JMX (the target's local management agent, started by attach), loads java agents into
 * them, and marks JVMs started under a launch plan with a system property carrying a token.
 */
package com.altatix.tracer.adapter

import app.recorder.ScopedHandle
import com.altatix.tracer.protocol.AdapterInfo
import com.altatix.tracer.protocol.FoldedStack
import com.altatix.tracer.protocol.Frame
import com.sun.tools.attach.VirtualMachine
import java.lang.management.ManagementFactory
import java.lang.management.ThreadInfo
import java.lang.management.ThreadMXBean
import java.nio.file.Files
import java.nio.file.Path
import javax.management.remote.JMXConnector
import javax.management.remote.JMXConnectorFactory
import javax.management.remote.JMXServiceURL

object JvmAdapter {
    const val ID = "jvm"

    /** The system property a launch plan sets; its value is the launch session's token. */
    const val PROPERTY = "wtfcode.trace.launch"

    val capabilities = listOf(
        Capability.SAMPLE_STACKS,
        Capability.SOURCE_LINES,
        Capability.ATTACH_RUNNING,
        Capability.LAUNCH,
        Capability.START,
    )

    val info = AdapterInfo(ID, ID, capabilities.map { it.name })

    /** The JVMs the Attach API lists: pid to display name (main class or jar, then arguments). */
    fun listed(): Map<Long, String> =
        VirtualMachine.list().mapNotNull { vm -> vm.id().toLongOrNull()?.let { it to vm.displayName() } }.toMap()

    /** Loads the java agent [jar] into JVM [pid] with [options]; returns once its agentmain has run. */
    fun loadAgent(pid: Long, jar: String, options: String?) {
        val vm = VirtualMachine.attach(pid.toString())
        try {
            vm.loadAgent(jar, options)
        } finally {
            vm.detach()
        }
    }

    /** The environment and shell text that mark a JVM as started for the session with [token]. */
    fun plan(token: String, intervalMs: Int): LaunchPlan {
        val value = "-D$PROPERTY=$token"
        return LaunchPlan(
            env = mapOf("JAVA_TOOL_OPTIONS" to value),
            shell = "JAVA_TOOL_OPTIONS='$value'",
            note = "Put this before the command that starts your JVM program. Every JVM started with it is " +
                "sampled every $intervalMs ms while it runs (it prints \"Picked up JAVA_TOOL_OPTIONS\" on start).",
        )
    }

    /**
     * Whether JVM [pid] was started under the plan with [token]: read from its environment where
     * /proc shows it (so unrelated JVMs are not attached to), else from its system properties.
     */
    fun carries(pid: Long, token: String): Boolean {
        val environ = Path.of("/proc/$pid/environ")
        if (Files.isReadable(environ)) return String(Files.readAllBytes(environ)).contains("-D$PROPERTY=$token")
        val vm = VirtualMachine.attach(pid.toString())
        try {
            return vm.systemProperties.getProperty(PROPERTY) == token
        } finally {
            vm.detach()
        }
    }

    /**
     * Follows a running JVM: starts its local management agent, connects JMX and samples every
     * thread each `intervalMs`. Each window (a second, or the interval if longer) goes to
     * [onWindow] with its start and end; [onGone] runs once if the JVM goes away (not after close).
     */
    fun follow(
        process: ProcessCandidate,
        options: TraceOptions,
        onWindow: (Window, Long, Long) -> Unit,
        onGone: (String) -> Unit,
    ): Started {
        val vm = VirtualMachine.attach(process.pid.toString())
        val address = try {
            vm.startLocalManagementAgent()
        } finally {
            vm.detach()
        }
        val connector = JMXConnectorFactory.connect(JMXServiceURL(address))
        val threads = ManagementFactory.newPlatformMXBeanProxy(
            connector.mBeanServerConnection, ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean::class.java,
        )
        val sampler = Sampler(process.pid, threads, connector, options.intervalMs.coerceAtLeast(1), onWindow, onGone)
        Thread(sampler::run, "sample-${process.pid}").apply { isDaemon = true }.start()
        return Started(sampler, process)
    }

    /** A sample loop on its own thread; close stops it without an onGone. */
    private class Sampler(
        private val pid: Long,
        private val threads: ThreadMXBean,
        private val connector: JMXConnector,
        private val intervalMs: Int,
        private val onWindow: (Window, Long, Long) -> Unit,
        private val onGone: (String) -> Unit,
    ) : ScopedHandle {
        @Volatile
        private var stopped = false

        override fun close() {
            stopped = true
        }

        fun run() {
            val windowMs = maxOf(1000L, intervalMs.toLong())
            val intervalNs = intervalMs * 1_000_000L
            var fold = Fold()
            var windowStart = System.currentTimeMillis()
            var next = System.nanoTime()
            var gone: String? = null
            try {
                while (!stopped) {
                    val dump = threads.dumpAllThreads(false, false)
                    if (stopped) break
                    fold.add(dump)
                    val now = System.currentTimeMillis()
                    if (now - windowStart >= windowMs) {
                        onWindow(fold.window(), windowStart, now)
                        fold = Fold()
                        windowStart = now
                    }
                    next += intervalNs
                    val wait = next - System.nanoTime()
                    if (wait > 0) {
                        Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                    } else {
                        // A dump that overran the interval: the ticks it covered are counted as dropped.
                        fold.dropped += (-wait / intervalNs).toInt()
                        next = System.nanoTime()
                    }
                }
            } catch (e: Exception) {
                if (!stopped) {
                    val alive = ProcessHandle.of(pid).map { it.isAlive }.orElse(false)
                    gone = if (alive) "Lost the connection to the JVM: ${e.message}" else "The program exited."
                }
            } finally {
                runCatching { connector.close() }
            }
            if (gone != null) {
                if (fold.samples > 0) onWindow(fold.window(), windowStart, System.currentTimeMillis())
                onGone(gone)
            }
        }
    }

    /** Samples of one window folded by thread name and stack. */
    private class Fold {
        val stacks = LinkedHashMap<Pair<String, List<Frame>>, Int>()
        var samples = 0
        var idle = 0
        var dropped = 0

        fun add(dump: Array<ThreadInfo?>) {
            for (thread in dump) {
                // Threads without a Java stack say nothing, and the RMI/JMX threads only run
                // because this sampler talks to the management agent.
                if (thread == null || thread.stackTrace.isEmpty()) continue
                if (thread.threadName.startsWith("RMI ") || thread.threadName.startsWith("JMX ")) continue
                samples++
                if (thread.threadState != Thread.State.RUNNABLE) idle++
                val frames = thread.stackTrace.map {
                    Frame(it.methodName, it.className, it.fileName, it.lineNumber.takeIf { line -> line > 0 }, it.isNativeMethod)
                }
                stacks.merge(thread.threadName to frames, 1, Int::plus)
            }
        }

        fun window() = Window(samples, idle, stacks.map { (key, count) -> FoldedStack(key.first, key.second, count) }, dropped)
    }
}
