/*
 * Runs RecordingManager end to end over a real TracerHost, its sidecar, the agent jar and child
 * JVMs running shop.Shop. One temporary project, host and manager are shared by the whole class,
 * and tests run in a fixed order because later ones rely on earlier effects: the last test kills
 * the sidecar and closes the manager. The helpers start shop children, poll with until for a state
 * to appear, and read event kinds out of encoded chunk bodies.
 */
package app.recorder

import com.altatix.client.Json
import com.altatix.client.request.RecordingStartRequest
import com.altatix.client.response.RecorderTargetResponse
import com.altatix.client.response.RecordingResponse
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertThrows
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path

/** What RecordingClient does, through the real chain: TracerHost and its sidecar, the agent jar, a child JVM. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class RecordingManagerTest {
    companion object {
        /**
         * Project-relative paths handed to the host and the manager as the project's file list.
         */
        private val sources = listOf("src/main/kotlin/shop/Shop.kt", "web/index.html")
        /**
         * Every child started is kept so stop() can kill any still running.
         */
        private val children = ArrayList<Process>()
        private lateinit var project: Path
        private lateinit var data: Path
        private lateinit var host: TracerHost
        private lateinit var manager: RecordingManager

        @BeforeAll
        @JvmStatic
        fun start() {
            project = Files.createTempDirectory("recorded")
            // The manager's data folder; tests 1 and 9 look for tracer/recorder.json inside it.
            data = Files.createDirectories(project.resolve(".data"))
            Files.createDirectories(project.resolve("src/main/kotlin/shop"))
            // The path is relative, so it is resolved against the working folder the tests run in.
            Files.copy(Path.of("src/test/java/shop/Shop.kt"), project.resolve(sources[0]))
            Files.createDirectories(project.resolve("web"))
            // Test 7 serves this page and later overwrites it.
            Files.writeString(project.resolve(sources[1]), "<html>\n<title>Shop</title>\n<body>cart</body>\n</html>\n")
            host = TracerHost({ project }, { sources })
            // The browser stand-in's files come from stubs/, which the tests have on their class path.
            manager = RecordingManager(host.listener, { project }, { sources }, dataDir = data, tempDir = project.resolve(".tmp"))
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            // Leftover children are killed before the manager and host close.
            children.forEach { it.destroyForcibly() }
            manager.close()
            host.close()
        }
    }

    /** The shop program, started in the project folder with [env] and [options] before its main class. */
    private fun shop(env: Map<String, String?> = emptyMap(), vararg options: String): Process {
        // The child uses this JVM and its class path, so shop.Shop loads from the test classes.
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // Options go before -cp, so flags such as -javaagent apply to the JVM rather than to the
        // program.
        val builder = ProcessBuilder(listOf(java, *options, "-cp", System.getProperty("java.class.path"), "shop.Shop"))
            .directory(project.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
        // Null values are skipped, so a map can leave a variable unset.
        env.forEach { (key, value) -> if (value != null) builder.environment()[key] = value }
        return builder.start().also { children += it }
    }

    /**
     * Calls check every 100 ms until it gives a non-null value; after 30 s, withTimeoutOrNull
     * gives null and error throws with what in the message.
     */
    private suspend fun <T : Any> until(what: String, check: suspend () -> T?): T = withTimeoutOrNull(30_000) {
        var found = check()
        while (found == null) {
            delay(100)
            found = check()
        }
        found
    } ?: error("no $what within 30 s")

    /**
     * Waits until the manager lists a target with the child's pid.
     */
    private suspend fun target(process: Process): RecorderTargetResponse =
        until("target") { manager.listTargets().targets.firstOrNull { it.pid == process.pid() } }

    private suspend fun recorded(): Pair<RecorderTargetResponse, RecordingResponse> {
        // Starts shop with the JVM launch environment, records its connection and waits until at
        // least one event has arrived.
        val target = target(shop(jvmLaunchEnv()))
        val recording = manager.startRecording(RecordingStartRequest(connection = target.id))
        until("events") { manager.recordingInfo(recording.recordingId).takeIf { it.events > 0 } }
        return target to recording
    }

    /**
     * The environment of the first archived launch entry for the jvm runtime; !! fails the test if
     * it has none.
     */
    private suspend fun jvmLaunchEnv() = manager.listTargets().archived.first { it.runtime == "jvm" }.env!!

    /**
     * Each chunk is a pair whose second element holds the events; the first number of each six is
     * the kind.
     */
    private fun kinds(body: ByteArray): List<Int> =
        Json.mapper.readTree(String(body)).path("chunks").toList().flatMap { it[1].path("events").toList().chunked(6) }.map { it[0].asInt() }

    @Test
    @Order(1)
    fun `targets are the connected programs, with the launch commands and recorder json`() = runBlocking {
        val targets = manager.listTargets()
        assertEquals(listOf("shop.*"), targets.pending)
        val jvm = targets.archived.first { it.runtime == "jvm" }
        // The launch command carries -javaagent and ends with the shop.* include pattern, quoted.
        assertTrue(jvm.command.contains("-javaagent:") && jvm.command.endsWith("=include=shop.*'"), jvm.command)
        val descriptor = Json.mapper.readTree(Files.readString(data.resolve("tracer/recorder.json")))
        // recorder.json and the launch environment give the same collector address.
        assertEquals(jvm.env!!["WTFCODE_TRACE_ADDR"], descriptor.path("addr").asString())

        // No address given: the agent finds the collector through recorder.json under WTFCODE_HOME.
        val target = target(shop(mapOf("WTFCODE_HOME" to data.toString()), "-javaagent:${jvm.env!!.getValue("JAVA_TOOL_OPTIONS").substringAfter("-javaagent:")}"))
        assertEquals("shop.Shop", target.name)
        assertEquals(project.toString(), target.root)
        assertTrue(target.isInWorkspace)
        assertNull(target.activeRecordingId)
    }

    @Test
    @Order(2)
    fun `a recording stops with its final batch and its events and source read back`() = runBlocking {
        val (target, recording) = recorded()
        val id = recording.recordingId
        // The first update from cursor 0 holds event kinds 1, 2 and 3.
        val followed = manager.eventUpdates(id, 0).first()
        assertTrue(kinds(followed.body).containsAll(listOf(1, 2, 3)))

        val stopped = manager.getRecording(id)
        assertEquals("stopped", stopped.state)
        assertEquals("complete", stopped.tail)
        val read = manager.events(id, 0)
        assertTrue(Json.mapper.readTree(String(read.body)).path("chunks").size() > 0)

        // The second number of the first event is used as the source id to look up.
        val firstSource = Json.mapper.readTree(String(read.body)).path("chunks")[0][1].path("events")[1].asInt()
        val source = manager.recordingSource(id, target.id, firstSource, false)
        assertEquals("src/main/kotlin/shop/Shop.kt", source.resolvedPath)
        assertEquals("unverified", source.hashStatus)
        // An unknown source id, 999, reports missing.
        assertEquals("missing", manager.recordingSource(id, target.id, 999, false).hashStatus)
        // Cancelling a stopped recording is refused with 409.
        assertEquals(409, assertThrows<TraceException> { runBlocking { manager.cancelRecording(id) } }.code)
    }

    @Test
    @Order(3)
    fun `a running JVM is recorded by pid once its agent reports`() = runBlocking {
        // A start request naming no target is refused with 400.
        assertEquals(400, assertThrows<TraceException> { runBlocking { manager.startRecording(RecordingStartRequest()) } }.code)
        val child = shop()
        delay(500)
        // startedAt is the child's start time in epoch milliseconds, passed with the pid.
        val recording = manager.startRecording(
            RecordingStartRequest(pid = child.pid(), startedAt = child.info().startInstant().get().toEpochMilli()),
        )
        assertEquals("recording", recording.state)
        assertEquals(child.pid(), recording.target.pid)
        assertTrue(recording.target.capabilities.contains("ATTACHED"))
    }

    @Test
    @Order(4)
    fun `an armed run waits for its tagged JVM and waits again when it exits`() = runBlocking {
        // Arming gives back a waiting recording, the environment to launch with (carrying the
        // tag), the agent path and its include patterns.
        val armed = manager.arm("nightly")
        assertEquals("waiting", armed.recording.state)
        assertEquals("nightly", armed.env["WTFCODE_TRACE_TAG"])
        // The include patterns are joined with ';' in the agent's option string.
        val child = shop(armed.env, "-javaagent:${armed.agent}=include=${armed.include.joinToString(";")}")
        val id = armed.recording.recordingId
        until("recording") { manager.recordingInfo(id).takeIf { it.state == "recording" && it.events > 0 } }
        // When the tagged child dies, the recording returns to waiting with its tail complete.
        child.destroy()
        assertEquals("Waiting for the run's next process.", until("waiting") { manager.recordingInfo(id).takeIf { it.state == "waiting" } }.reason)
        assertEquals("complete", manager.getRecording(id).tail)
    }

    @Test
    @Order(5)
    fun `a reset starts the recording over at the next epoch`() = runBlocking {
        val (_, recording) = recorded()
        // Cancelling a running recording resets it: control becomes 2 and the event count drops to
        // 0, then events arrive again with no duplicates counted.
        val reset = manager.cancelRecording(recording.recordingId)
        assertEquals(2, reset.control)
        assertEquals(0, reset.events)
        val again = until("events") { manager.recordingInfo(recording.recordingId).takeIf { it.events > 0 } }
        assertEquals("recording", again.state)
        assertEquals(0, again.loss.duplicate)
    }

    @Test
    @Order(6)
    fun `a producer is chosen only on a connection of several`() = runBlocking {
        val (_, whole) = recorded()
        // A connection with one producer cannot have a producer chosen, so rename is refused with
        // 409.
        assertEquals(409, assertThrows<TraceException> { runBlocking { manager.renameRecording(whole.recordingId, "x") } }.code)

        // A dev server's recorder with two tabs, played on a socket.
        val endpoint = host.listener.fetchEndpoint()
        // The collector's port is the text after the last colon of its address; the 20 s read
        // timeout keeps the readLine loop from waiting forever.
        val socket = Socket().apply {
            connect(InetSocketAddress("127.0.0.1", endpoint.address.substringAfterLast(':').toInt()))
            soTimeout = 20_000
        }
        val input = socket.getInputStream().bufferedReader()
        val out = socket.getOutputStream().writer()
        fun send(line: String) = out.apply { write(line + "\n"); flush() }
        // The hello carries the collector's token; then two producer lines announce two tabs.
        send("""{"type":"hello","token":"${endpoint.token}","kind":"vite","name":"web","pid":1,"root":"$project"}""")
        send("""{"type":"producer","producer":"tab-a","title":"A"}""")
        send("""{"type":"producer","producer":"tab-b","title":"B"}""")
        // Waits until the vite connection lists both producers.
        val target = until("vite target") { manager.listTargets().targets.firstOrNull { it.kind == "vite" && it.producers.size == 2 } }
        val recording = manager.startRecording(RecordingStartRequest(connection = target.id))
        // Renaming chooses tab-a as the only active producer.
        val chosen = manager.renameRecording(recording.recordingId, "tab-a")
        assertEquals(listOf("tab-a"), chosen.target.producers.filter { it.active }.map { it.id })
        // An unknown producer is refused with 404.
        assertEquals(404, assertThrows<TraceException> { runBlocking { manager.renameRecording(recording.recordingId, "tab-x") } }.code)
        // The recorder is told which tab to record.
        while (Json.mapper.readTree(input.readLine()).path("producers").toString() != "[\"tab-a\"]") continue
        socket.close()
    }

    @Test
    @Order(7)
    fun `a page opened by URL is recorded through the browser and its source verified`() = runBlocking {
        // Port 0 takes any free port; every path is answered with the current index.html.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val page = Files.readAllBytes(project.resolve("web/index.html"))
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/web/index.html"
            // A URL request is recorded through a browser target.
            val recording = manager.startRecording(RecordingStartRequest(url = url))
            assertEquals("browser", recording.target.kind)
            assertEquals(listOf(url), recording.target.urls)
            until("events") { manager.recordingInfo(recording.recordingId).takeIf { it.events > 0 } }
            assertEquals("complete", manager.getRecording(recording.recordingId).tail)
            // Source 1 matches the served file; after the file changes, the same lookup reports
            // mismatched, so the hash is checked against the file as it is now.
            assertEquals("verified", manager.recordingSource(recording.recordingId, recording.target.id, 1, false).hashStatus)
            Files.writeString(project.resolve("web/index.html"), "changed\n")
            assertEquals("mismatched", manager.recordingSource(recording.recordingId, recording.target.id, 1, false).hashStatus)
        } finally {
            server.stop(0)
        }
    }

    @Test
    @Order(8)
    fun `a deleted recording leaves the list and its updates end`() = runBlocking {
        val (_, recording) = recorded()
        val id = recording.recordingId
        assertTrue(manager.recordings.value.recordings.any { it.recordingId == id })
        manager.deleteRecording(id)
        // After deletion the latest list no longer holds the recording.
        assertFalse(manager.latestRecordings()!!.recordings.any { it.recordingId == id })
        assertEquals(404, assertThrows<TraceException> { manager.recordingInfo(id) }.code)
        // The update flow for a deleted recording ends without a value.
        assertNull(manager.recordingUpdates(id).firstOrNull())
    }

    @Test
    @Order(9)
    fun `the sidecar dying ends every recording incomplete and close removes recorder json`() = runBlocking {
        val (_, recording) = recorded()
        // The sidecar is found in the host's process list by its detail text and killed.
        val sidecar = host.fetchProcesses().processes.first { it.detail == "The tracer sidecar itself." }
        ProcessHandle.of(sidecar.pid).get().destroyForcibly()
        val ended = until("ended") { manager.recordingInfo(recording.recordingId).takeIf { it.state == "stopped" } }
        // Losing the sidecar stops the recording with an incomplete tail.
        assertEquals("incomplete", ended.tail)
        // Closing the manager deletes recorder.json.
        manager.close()
        assertFalse(Files.exists(data.resolve("tracer/recorder.json")))
    }
}
