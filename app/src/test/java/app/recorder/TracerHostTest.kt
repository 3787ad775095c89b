/*
 * Exercises TracerHost end to end against a real sidecar, using child JVMs that run Spinner and,
 * in one test, a plain `sleep` process. Each test starts its children, waits for the host to
 * report them, then checks the process list, sessions made by attach, start and launch, reset,
 * stop and delete, and what happens when the sidecar dies. The host is given the working directory
 * as its project root and one project file, the source that declares Spinner, so frames of
 * Spinner.spin are expected to resolve to that path. `until` polls with a 20 s deadline, and
 * `listed` and `spinning` are built on it. After each test every descendant process is killed
 * before the host is closed.
 */
package app.recorder

import com.altatix.client.response.TraceSessionResponse
import com.altatix.tracer.sidecar.Spinner
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** TracerHost with the real sidecar, sampling child JVMs that spin in [Spinner.spin]. */
class TracerHostTest {
    /**
     * JUnit gives each test a fresh folder. It is the working folder of the non-JVM process and
     * the folder that `start` runs in.
     */
    @TempDir
    lateinit var dir: Path
    /**
     * The absolute current working directory. It is the project root handed to the host and the
     * default folder for `run`.
     */
    private val appDir = Path.of("").toAbsolutePath()
    /**
     * Relative to appDir. Spinner is declared in this file, so a correctly resolved spin frame
     * must carry exactly this string as its path.
     */
    private val source = "src/test/java/com/altatix/tracer/sidecar/SidecarTest.kt"
    /**
     * Both arguments are functions: one supplies the project root, the other a one-entry list of
     * absolute project file paths.
     */
    private val host = TracerHost({ appDir }, { listOf(appDir.resolve(source).toString()) })
    private val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    /**
     * Uses the test JVM's own java binary and classpath, so the child can load Spinner's main.
     */
    private val command = listOf(java, "-cp", System.getProperty("java.class.path"), Spinner::class.java.name)

    @AfterEach
    fun stop() {
        // The child JVMs, the sidecar and what it started (the start op).
        ProcessHandle.current().descendants().forEach { it.destroyForcibly() }
        host.close()
    }

    /**
     * Merges stderr into stdout and discards both, so a child's output can never fill an unread
     * pipe and stall it. The env entries are added on top of the inherited environment.
     */
    private fun run(command: List<String>, env: Map<String, String> = emptyMap(), dir: Path = appDir): Process =
        ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .also { it.environment().putAll(env) }.start()

    /** Polls [get] until [check] holds, failing after 20 s. */
    private suspend fun <T> until(what: String, get: suspend () -> T, check: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // The deadline is checked only after a failed check, so the failure message shows the
            // last value fetched. `fail` throws, which ends the loop.
            val value = get()
            if (check(value)) return value
            if (System.currentTimeMillis() > deadline) fail<Unit>("No $what within 20 s: $value")
            // `delay` suspends instead of blocking the thread.
            delay(200)
        }
    }

    /** The child as fetchProcesses lists it, once usable and old enough to answer attach. */
    private suspend fun listed(child: Process) = until("usable child", {
        // This is null until the host lists the child. The check below rejects null, so the
        // trailing `!!` cannot throw, and it also waits until the process started more than 1 s
        // ago.
        host.fetchProcesses().processes.firstOrNull { it.pid == child.pid() }
    }) { it != null && it.usable && it.startedAt < System.currentTimeMillis() - 1000 }!!

    /** The session once [Spinner.spin] is among its hot functions, resolved to its project file. */
    private suspend fun spinning(id: String, filter: String = "project") =
        until("spin in $filter", { host.attachSession(id, filter) }) { it.spins() }

    /**
     * Requiring the path to equal `source` checks that the host resolved the frame to the project
     * file, not only that it sampled spin.
     */
    private fun TraceSessionResponse.spins() = hotFunctions.any {
        it.frame.function == "spin" && it.frame.owner == Spinner::class.java.name && it.frame.path == source
    }

    /**
     * Runs the suspending block inside assertThrows and compares the TraceException's code. Any
     * other exception type, or no exception, fails the test.
     */
    private fun code(expected: Int, block: suspend () -> Any) =
        assertEquals(expected, assertThrows<TraceException> { runBlocking { block() } }.code)

    @Test
    fun `processes list a JVM as usable, in the project with its root, before other programs`() = runBlocking {
        // Started in the temp folder, outside the project, so it is expected to be listed as
        // neither usable nor in the project.
        val sleeper = run(listOf("sleep", "60"), dir = dir)
        val jvm = listed(run(command))
        val all = host.fetchProcesses()
        assertEquals(listOf("jvm", "jvm"), listOf(jvm.runtime, jvm.adapter))
        assertTrue(jvm.inProject && "ATTACH_RUNNING" in jvm.capabilities)
        assertEquals(appDir.toString(), jvm.projectRoot)
        val other = all.processes.single { it.pid == sleeper.pid() }
        assertFalse(other.usable || other.inProject)
        // The non-JVM process must come after the project JVM in the returned list.
        assertTrue(all.processes.indexOf(other) > all.processes.indexOfFirst { it.pid == jvm.pid })
        assertTrue(all.adapters.single { it.id == "jvm" }.capabilities.contains("SAMPLE_STACKS"))
        // The host and the test run on the same machine, so the reported os must match this JVM's
        // os.name.
        assertEquals(System.getProperty("os.name"), all.os)
    }

    @Test
    fun `attach samples the method into its project file, describe filters and reset clears`() = runBlocking {
        val child = listed(run(command))
        // Exact counts are requested (the last argument), but the jvm adapter answers with exact
        // false, as the sidecar's attach reply does in SidecarTest.
        val session = host.fetchSessionRange(child.pid, child.startedAt, 10, true)
        assertEquals("running", session.state)
        assertFalse(session.exact)
        val project = spinning(session.id)
        val spin = project.hotFunctions.first()
        assertEquals(listOf("spin", "class"), listOf(spin.frame.function, spin.frame.match))
        assertTrue(spin.selfFraction > 0 && spin.totalFraction >= spin.selfFraction)
        assertNotNull(spin.topLine)
        // Every hot-path frame lies in the project file, and the path ends at spin.
        assertTrue(project.hotPath.all { it.path == source } && project.hotPath.last().function == "spin")
        // Spinner.main calls spin directly, so the dominant stack is main then spin.
        assertEquals(listOf("main", "spin"), project.majorityPath.map { it.function })
        // "all" keeps the JDK's own threads, which resolve to no project file.
        assertTrue(spinning(session.id, "all").hotFunctions.any { it.frame.path == null })

        // Used here as the reset: it zeroes samples and windows and empties the aggregates, but
        // the session keeps running and collecting, as the next spinning call shows.
        val reset = host.findSessionByName(session.id)
        assertEquals(listOf(0L, 0L), listOf(reset.samples, reset.windows))
        assertTrue(reset.hotFunctions.isEmpty() && reset.majorityPath.isEmpty())
        assertEquals("running", spinning(session.id).state)
    }

    @Test
    fun `start runs the command in its folder and follows the JVM it starts`() = runBlocking {
        // With a pom.xml present, the test expects the session's projectRoot to be this folder.
        Files.createFile(dir.resolve("pom.xml"))
        // Each argument is single-quoted, so classpath entries with spaces stay whole when the
        // target string is split back into arguments.
        val target = command.joinToString(" ") { "'$it'" }
        val session = host.fetchSessionByKey(target, dir.toString(), 10, false)
        assertEquals("running", session.state)
        // toRealPath resolves symlinks in the temp path, so the comparison matches the path the
        // host reports.
        assertEquals(dir.toRealPath().toString(), session.process.projectRoot)
        assertEquals("running", spinning(session.id).state)
    }

    @Test
    fun `launch waits, runs while a JVM started with its env lives, then waits again`() = runBlocking {
        // A launch session for the jvm adapter. It starts in `waiting` because no JVM has
        // connected yet.
        val session = host.fetchSessionById("jvm", 10)
        assertEquals(listOf("waiting", "jvm"), listOf(session.state, session.process.runtime))
        val launch = session.launch!!
        assertTrue(launch.shell.startsWith("JAVA_TOOL_OPTIONS=") && launch.env.isNotEmpty())
        // The child gets the launch env, and that is how it connects itself to the waiting
        // session.
        val child = run(command, launch.env)
        val running = spinning(session.id)
        assertEquals(listOf("running", child.pid(), 1), listOf(running.state, running.process.pid, running.connected))
        child.destroyForcibly()
        // When the only connected JVM dies, the session goes back to `waiting` rather than ending.
        val waiting = until("waiting", { host.attachSession(session.id, "project") }) { it.state == "waiting" }
        assertEquals(0, waiting.connected)
    }

    @Test
    fun `stop ends a session, delete forgets it, list is newest first and unknown ids give 404`() = runBlocking {
        val child = listed(run(command))
        val first = host.fetchSessionRange(child.pid, child.startedAt, 10, false)
        // Two sessions on the same process are allowed. The list then shows the newer one first.
        val second = host.fetchSessionRange(child.pid, child.startedAt, 10, false)
        assertEquals(listOf(second.id, first.id), host.listSessions().map { it.id })
        val stopped = host.fetchSessionByToken(first.id)
        assertEquals(listOf("ended", "Stopped."), listOf(stopped.state, stopped.reason))
        assertNotNull(stopped.endedAt)
        // Stopping again keeps the first endedAt, so a second stop does not restamp the session.
        assertEquals(stopped.endedAt, host.fetchSessionByToken(first.id).endedAt)
        host.deleteSession(second.id)
        assertEquals(listOf(first.id), host.listSessions().map { it.id })
        // A deleted id gives 404, as an id that never existed does.
        code(404) { host.attachSession(second.id, "all") }
        code(404) { host.fetchSessionByToken("nope") }
        code(404) { host.findSessionByName("nope") }
        code(404) { host.deleteSession("nope") }
    }

    @Test
    fun `the sidecar dying ends every session, close stops it and then refuses with 503`() = runBlocking {
        val child = listed(run(command))
        val attached = host.fetchSessionRange(child.pid, child.startedAt, 10, false)
        val launched = host.fetchSessionById("jvm", 10)
        // A suspend lambda, because fetchProcesses suspends. Each call looks the sidecar up again,
        // so after a crash it finds the replacement.
        val sidecar = suspend { ProcessHandle.of(host.fetchProcesses().processes.single { it.detail == "The tracer sidecar itself." }.pid).get() }
        sidecar().destroyForcibly()
        for (id in listOf(attached.id, launched.id)) {
            // Sessions of both kinds, attached and launched, end with the same reason once the
            // sidecar process is gone.
            val ended = until("ended", { host.attachSession(id, "project") }) { it.state == "ended" }
            assertEquals("The tracer stopped.", ended.reason)
        }
        // The next call starts a new sidecar, which close stops.
        val next = sidecar()
        host.close()
        assertFalse(next.isAlive)
        // After close the host starts no new sidecar and refuses every call with 503.
        code(503) { host.fetchProcesses() }
        code(503) { host.fetchSessionById("jvm", 10) }
    }
}
