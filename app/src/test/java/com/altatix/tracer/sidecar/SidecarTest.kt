/*
 * Drives the real sidecar process through TracerClient and defines Spinner, the busy program whose
 * JVMs these tests and TracerHostTest sample. Each test gets a new client. Events pushed by the
 * sidecar go into a queue that `await` reads, and the stop callback releases a latch. `request`
 * blocks on a command with a 60 s timeout. Every process a test starts is kept in `children`, and
 * after each test those processes, the sidecar (found from its hello pid) and all their
 * descendants are killed before the client is closed.
 */
package com.altatix.tracer.sidecar

import app.recorder.TraceException
import app.recorder.TracerClient
import com.altatix.tracer.protocol.Command
import com.altatix.tracer.protocol.Message
import java.io.BufferedReader
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The child JVM of these tests: spins in [spin] until it is killed. */
object Spinner {
    /**
     * Written on every pass, so the loop's result is observable and the busy computation cannot be
     * dropped as dead code.
     */
    @Volatile
    @JvmStatic
    var sink = 0.0

    /**
     * Calling spin from main yields the main then spin stack that TracerHostTest expects as the
     * majority path.
     */
    @JvmStatic
    fun main(args: Array<String>) = spin()

    @JvmStatic
    fun spin() {
        var x = 0.0
        while (true) {
            // x grows by sqrt(x + 1) and goes back to 0 once past 1e9. The loop never ends and
            // does only arithmetic, so the CPU samples land in spin.
            x = if (x > 1e9) 0.0 else x + Math.sqrt(x + 1)
            sink = x
        }
    }
}

/** The real sidecar process, driven through TracerClient. */
class SidecarTest {
    /**
     * Filled by the sidecar's event callback and drained by await. Events that await skips are
     * lost to later awaits.
     */
    private val events = LinkedBlockingQueue<Message>()
    private val stopped = CountDownLatch(1)
    /**
     * Processes to kill after the test. stop also adds the sidecar itself here.
     */
    private val children = mutableListOf<ProcessHandle>()
    private lateinit var client: TracerClient

    @BeforeEach
    fun start() = runBlocking {
        // Arguments: the sidecar command line, a callback for each pushed event, and a callback
        // for when the sidecar stops.
        client = TracerClient.start(TracerClient.sidecarCommand(), { events.add(it) }, { stopped.countDown() })
    }

    @AfterEach
    fun stop() {
        // What the sidecar started (the start op) goes too.
        ProcessHandle.of(client.hello.pid).ifPresent { children.add(it) }
        for (child in children) {
            child.descendants().forEach { it.destroyForcibly() }
            child.destroyForcibly()
        }
        client.close()
    }

    /**
     * Blocks the test thread until the reply arrives. Error replies surface as TraceException,
     * which the refusal checks rely on.
     */
    private fun request(command: Command): Message = runBlocking { client.request(command, 60_000) }

    private fun spinner(env: Map<String, String> = emptyMap()): Process {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val builder = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Spinner::class.java.name)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        builder.environment().putAll(env)
        // Recorded at once, so the child is killed even if the test fails.
        return builder.start().also { children.add(it.toHandle()) }
    }

    /** The next event that matches, dropping the others. */
    private fun await(timeoutMs: Long = 20_000, matches: (Message) -> Boolean): Message {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The remaining time is recomputed on each pass. Once it runs out, poll returns null
            // at once and the test fails.
            val left = deadline - System.currentTimeMillis()
            val message = events.poll(left, TimeUnit.MILLISECONDS) ?: fail("No such event within $timeoutMs ms.")
            if (matches(message)) return message
        }
    }

    /** Waits until `processes` lists the child as a usable JVM (and so it answers attach). */
    private fun awaitUsable(child: Process) {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            val info = request(Command(0, "processes")).processes!!.firstOrNull { it.pid == child.pid() }
            // Ready means listed as usable and started more than 1 s ago, the same rule that
            // TracerHostTest's `listed` uses.
            if (info != null && info.usable && child.info().startInstant().get().toEpochMilli() < System.currentTimeMillis() - 1000) return
            Thread.sleep(200)
        }
        fail<Unit>("The child JVM was never listed as usable.")
    }

    /**
     * Checks the raw file name that the sampler reports, before any resolution to a project path.
     */
    private fun Message.spins() = batch?.stacks.orEmpty().any { stack ->
        stack.frames.any { it.function == "spin" && it.owner == Spinner::class.java.name && it.file == "SidecarTest.kt" }
    }

    private fun BufferedReader.nextLine(): String? {
        while (true) {
            val line = readLine() ?: return null
            // The collector mixes lease lines into the stream, so they are skipped to reach the
            // next real reply.
            if (line != """{"type":"lease"}""") return line
        }
    }

    @Test
    fun `hello, processes, refusals and shutdown`() {
        assertEquals(5, client.hello.protocol)
        // The sidecar must be a direct child of the test JVM.
        assertEquals(ProcessHandle.current().pid(), ProcessHandle.of(client.hello.pid).get().parent().get().pid())
        val jvm = client.hello.adapters.single { it.id == "jvm" }
        assertTrue("SAMPLE_STACKS" in jvm.capabilities)

        val child = spinner()
        awaitUsable(child)
        val info = request(Command(0, "processes")).processes!!.single { it.pid == child.pid() }
        assertEquals("jvm", info.runtime)
        assertEquals("jvm", info.adapter)
        assertEquals(child.info().startInstant().get().toEpochMilli(), info.startedAt)
        assertTrue("ATTACH_RUNNING" in info.capabilities)
        assertEquals(Spinner::class.java.name, info.name)

        // open-web is refused with code 409.
        val refused = assertThrows<TraceException> { request(Command(0, "open-web", target = "http://localhost/")) }
        assertEquals(409, refused.code)
        // A startedAt of 1 does not match the child's real start time, so attach is refused.
        assertThrows<TraceException> { request(Command(0, "attach", pid = child.pid(), startedAt = 1)) }

        assertNull(request(Command(0, "shutdown")).error)
        // The stop callback must fire within 10 s of the shutdown reply.
        assertTrue(stopped.await(10, TimeUnit.SECONDS))
        assertFalse(client.isRunning)
    }

    @Test
    fun `collector checks the token and passes lines both ways`() {
        val collector = request(Command(0, "collect")).collector!!
        // A second `collect` returns the same endpoint rather than opening another one.
        assertEquals(collector, request(Command(0, "collect")).collector)
        val port = collector.address.substringAfterLast(':').toInt()

        Socket("127.0.0.1", port).use { wrong ->
            wrong.getOutputStream().write("{\"type\":\"hello\",\"token\":\"nope\"}\n".toByteArray())
            val reader = wrong.getInputStream().bufferedReader()
            // A wrong token gets one `refused` line, and then the connection is closed, so the
            // next read is null.
            assertTrue(reader.readLine().contains("\"refused\""))
            assertNull(reader.readLine())
        }

        Socket("127.0.0.1", port).use { socket ->
            val out = socket.getOutputStream()
            val reader = socket.getInputStream().bufferedReader()
            out.write("{\"type\":\"hello\",\"protocol\":1,\"token\":\"${collector.token}\",\"kind\":\"jvm\",\"pid\":42}\n".toByteArray())
            // With the right token the collector answers `welcome` and forwards the hello to the
            // host as a recorder event.
            assertTrue(reader.nextLine()!!.contains("\"welcome\""))
            val hello = await { it.event == "recorder" }
            val line = hello.line!!
            // The forwarded line has its token emptied and the rest kept, such as pid 42.
            assertEquals("", line.path("token").asString())
            assertEquals(42, line.path("pid").asInt())
            val connection = hello.connection!!

            out.write("{\"type\":\"status\",\"n\":1}\n".toByteArray())
            // Later lines from the recorder are forwarded unchanged as recorder events.
            assertEquals(1, await { it.event == "recorder" }.line!!.path("n").asInt())

            request(Command(0, "recorder-send", connection = connection, line = "{\"type\":\"control\"}"))
            // recorder-send writes the given line to the socket that matches the connection id.
            assertEquals("{\"type\":\"control\"}", reader.nextLine())
            // An unknown connection id is refused.
            assertThrows<TraceException> { request(Command(0, "recorder-send", connection = "other", line = "{}")) }
        }
        // Closing the socket makes the sidecar emit recorder-gone.
        assertEquals("recorder-gone", await { it.event == "recorder-gone" }.event)
    }

    @Test
    fun `instrument loads the agent, which says hello at the collector`() {
        // The agent jar is taken from the sibling agent module's build output, and the test stops
        // early if it is missing.
        val agent = Path.of("../agent/target/wtfcode-agent.jar").toAbsolutePath().normalize()
        assertTrue(Files.isRegularFile(agent), "Build the agent first: $agent")
        val collector = request(Command(0, "collect")).collector!!
        val child = spinner()
        awaitUsable(child)
        val startedAt = child.info().startInstant().get().toEpochMilli()
        request(
            Command(0, "instrument", pid = child.pid(), startedAt = startedAt, agent = agent.toString(),
                options = "addr=${collector.address},token=${collector.token}"),
        )
        val hello = await { it.event == "recorder" && it.line?.path("type")?.asString() == "hello" }
        val line = hello.line!!
        assertEquals(child.pid(), line.path("pid").asLong())
        assertEquals("", line.path("token").asString())
    }

    @Test
    fun `attach samples the spinning method, detach stops, and the exit ends the session`() {
        val child = spinner()
        awaitUsable(child)
        val startedAt = child.info().startInstant().get().toEpochMilli()
        val attached = request(Command(0, "attach", pid = child.pid(), startedAt = startedAt, intervalMs = 10, exact = true)).attached!!
        assertEquals("jvm", attached.adapter)
        // Exact counts were requested, but the jvm adapter declines them and says so in the note.
        assertFalse(attached.exact)
        assertTrue(attached.note.contains("No exact line counts"))
        assertEquals(child.pid(), attached.process.pid)
        val samples = await { it.event == "samples" && it.session == attached.session && it.spins() }
        assertTrue(samples.batch!!.samples > 0)

        request(Command(0, "detach", session = attached.session))
        // The first pause lets events already on their way arrive before the queue is cleared. The
        // next 2.5 s must bring nothing for the detached session.
        Thread.sleep(300)
        events.clear()
        Thread.sleep(2500)
        assertTrue(events.none { it.session == attached.session })

        // The same process can be attached again after detach.
        val again = request(Command(0, "attach", pid = child.pid(), startedAt = startedAt, intervalMs = 10)).attached!!
        await { it.event == "samples" && it.session == again.session }
        child.destroyForcibly()
        // Killing the child ends the attached session with this reason.
        assertEquals("The program exited.", await { it.event == "ended" && it.session == again.session }.reason)
    }

    @Test
    fun `launch follows each JVM started with its env`() {
        // A launch session hands back a shell prefix and an env map. A JVM started with that env
        // connects on its own.
        val launch = request(Command(0, "launch", adapter = "jvm", intervalMs = 10)).launch!!
        assertTrue(launch.shell.startsWith("JAVA_TOOL_OPTIONS="))
        val child = spinner(launch.env)
        val connected = await { it.event == "connected" && it.session == launch.session }
        assertEquals(child.pid(), connected.process!!.pid)
        await { it.event == "samples" && it.session == launch.session && it.spins() }
        child.destroyForcibly()
        // Killing the child disconnects it. The launch session itself lives on until it is
        // detached.
        await { it.event == "disconnected" && it.session == launch.session }
        request(Command(0, "detach", session = launch.session))
    }

    @Test
    fun `start runs the command in its folder and follows the JVM`() {
        val java = Path.of(System.getProperty("java.home"), "bin", "java")
        val folder = Files.createTempDirectory("sidecar-start")
        // A shell string with quoted paths. The sidecar runs it in `root`.
        val target = "'$java' -cp '${System.getProperty("java.class.path")}' ${Spinner::class.java.name}"
        val attached = request(Command(0, "start", target = target, root = folder.toString(), intervalMs = 10)).attached!!
        // The reported working directory is the real path of the folder.
        assertEquals(folder.toRealPath().toString(), attached.process.cwd)
        await { it.event == "samples" && it.session == attached.session && it.spins() }
        request(Command(0, "detach", session = attached.session))
    }
}
