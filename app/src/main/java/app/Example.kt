/*
 * The README example: the desktop app's part and no more. It joins TracerHost and RecordingManager
 * the way the app does, with the current folder as the project, and runs one word:
 *   targets | record <pid or url> | arm <tag> | sample <pid> | processes
 */
package app

import app.recorder.RecordingManager
import app.recorder.TraceException
import app.recorder.TracerHost
import com.altatix.client.Json
import com.altatix.client.request.RecordingStartRequest
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.streams.toList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * runBlocking lets main call the suspending follow and wait for it.
 */
fun main(args: Array<String>) = runBlocking {
    // The current working folder becomes the project.
    val project = Path.of("").toAbsolutePath()
    // The walk stream is closed by use; it keeps files with the listed extensions, skips paths
    // containing "/target/", and stores paths relative to the project.
    val sources = Files.walk(project).use { files ->
        files.filter { it.isRegularFile() && it.extension in SOURCES && "/target/" !in it.toString() }
            .map { project.relativize(it).toString() }.toList()
    }
    // The home variable wins; otherwise the data folder sits under .local/share in the user's
    // home.
    val data = Path.of(System.getenv("WTFCODE_HOME") ?: "${System.getProperty("user.home")}/.local/share/wtfcode")
    // The source list is built once, and the lambdas hand out that same list.
    val host = TracerHost({ project }, { sources })
    val recorder = RecordingManager(store = host.listener, pathProvider = { project }, sourceFilesProvider = { sources }, dataDir = data)
    try {
        // A missing first argument falls through to the usage line.
        when (args.getOrNull(0)) {
            "targets" -> {
                val targets = recorder.listTargets()
                targets.targets.forEach { println("target ${it.id}: ${it.name} (${it.runtime}, pid ${it.pid}) in ${it.root}, in project ${it.isInWorkspace}, producers ${it.producers.size}, recording ${it.activeRecordingId}") }
                targets.archived.forEach { println("${it.runtime}: ${it.command.ifEmpty { it.unavailable.orEmpty() }}") }
                println("packages: ${targets.pending}")
            }
            "record" -> {
                val what = args[1]
                // Text starting with "http" is treated as a URL; anything else must parse as a
                // pid, or toLong throws NumberFormatException.
                val request = if (what.startsWith("http")) RecordingStartRequest(url = what) else RecordingStartRequest(
                    pid = what.toLong(),
                    startedAt = ProcessHandle.of(what.toLong()).flatMap { it.info().startInstant() }.map { it.toEpochMilli() }.orElse(null),
                )
                // startedAt is the process start in epoch milliseconds, or null when the OS gives
                // no start time.
                val recording = recorder.startRecording(request)
                println("${recording.recordingId}: recording ${recording.target.name} (pid ${recording.target.pid})")
                // follow returns only after Enter.
                follow(recorder, recording.recordingId)
                val events = recorder.events(recording.recordingId, 0, 4096)
                println("events from cursor 0: $events")
                // path yields a missing node instead of throwing, so any absent step leaves
                // firstSource not numeric and the lookup below is skipped.
                val firstSource = Json.mapper.readTree(events.toString()).path("chunks").path(0).path(1).path("events").path(1)
                if (firstSource.isNumber) {
                    val source = recorder.recordingSource(recording.recordingId, recording.target.id, firstSource.asInt(), false)
                    println("source ${source.sourceId}: ${source.className ?: source.sourcePath} at ${source.resolvedPath} (${source.pathMatch}), hash ${source.hashStatus}, functions ${source.functions.map { it.name }}")
                }
            }
            "arm" -> {
                val armed = recorder.arm(args[1])
                println("${armed.recording.recordingId}: ${armed.recording.state}. Start a JVM with:")
                // The include globs are joined with semicolons, the separator the agent's globs
                // expect.
                println(armed.env.entries.joinToString(" ") { "${it.key}=${it.value}" } + " java -javaagent:${armed.agent}=include=${armed.include.joinToString(";")} ...")
                follow(recorder, armed.recording.recordingId)
            }
            "sample" -> {
                val pid = args[1].toLong()
                // Here an unknown start time becomes 0 rather than null.
                val startedAt = ProcessHandle.of(pid).flatMap { it.info().startInstant() }.map { it.toEpochMilli() }.orElse(0L)
                val session = host.fetchSessionRange(pid, startedAt, 10, false)
                println("${session.id}: ${session.state}, ${session.process.name}. ${session.note}")
                println("Press Enter to see the hot functions and stop.")
                // The blocking read runs on the IO dispatcher, so the thread of runBlocking is not
                // held.
                withContext(Dispatchers.IO) { readLine() }
                val now = host.attachSession(session.id, "all")
                println("${now.samples} samples, ${now.idle} idle")
                now.hotFunctions.take(10).forEach {
                    // Fractions are printed as percentages with one decimal place.
                    println("  ${"%5.1f".format(it.selfFraction * 100)}% self ${"%5.1f".format(it.totalFraction * 100)}% total  ${it.frame.owner}.${it.frame.function}:${it.topLine} ${it.frame.path.orEmpty()}")
                }
                println("${session.id}: ${host.fetchSessionByToken(session.id).state}")
            }
            "processes" -> {
                val processes = host.fetchProcesses()
                println("${processes.os}, adapters ${processes.adapters.map { it.id }}")
                processes.processes.forEach { println("${it.pid} ${if (it.usable) "usable" else "-"} ${it.runtime} ${if (it.inProject) "in project" else ""} ${it.projectRoot.orEmpty()} ${it.name}") }
            }
            else -> println("Say one of: targets | record <pid or url> | arm <tag> | sample <pid> | processes")
        }
    } catch (refused: TraceException) {
        // Only TraceException is reported this way; any other exception leaves main after the
        // finally block.
        println("${refused.code}: ${refused.message}")
    } finally {
        // Runs on every path, closing the recorder before the host.
        recorder.close()
        host.close()
    }
}

/**
 * File extensions counted as project sources.
 */
private val SOURCES = setOf("java", "kt", "js", "mjs", "ts", "html")

/** Prints the recording's state as it changes until Enter, then stops it and prints how it ended. */
private suspend fun follow(recorder: RecordingManager, id: String) = coroutineScope {
    // Null updates are skipped and repeats are dropped, so each state prints once per change.
    val states = launch {
        recorder.recordingUpdates(id).mapNotNull { it?.state }.distinctUntilChanged().collect { println("$id: $it") }
    }
    println("Press Enter to stop.")
    withContext(Dispatchers.IO) { readLine() }
    val stopped = recorder.getRecording(id)
    // coroutineScope waits for its children, so without this cancel follow would not return while
    // updates keep arriving.
    states.cancel()
    println("$id: ${stopped.state}, ${stopped.tail}, ${stopped.events} events, lost ${stopped.loss}")
}
