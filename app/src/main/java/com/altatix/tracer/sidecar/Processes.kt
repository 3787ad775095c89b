/*
 * The sidecar's view of the OS processes: every process ProcessHandle lists, the JVMs among them
 * that the jvm adapter can follow, working directories from /proc, and listening ports from lsof.
 */
package com.altatix.tracer.sidecar

import app.recorder.LsofLocator
import com.altatix.tracer.adapter.JvmAdapter
import com.altatix.tracer.adapter.ProcessCandidate
import com.altatix.tracer.protocol.ProcessInfo
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.math.abs

internal object Processes {
    /**
     * Read once; info() marks this pid unusable so the sidecar never samples itself.
     */
    private val self = ProcessHandle.current().pid()

    /**
     * The Attach API list and the lsof output are read once per call and joined to each process by
     * pid.
     */
    fun list(): List<ProcessInfo> {
        val jvms = JvmAdapter.listed()
        val listening = listening()
        return ProcessHandle.allProcesses().toList().map { handle ->
            val pid = handle.pid()
            info(candidate(handle, jvms[pid]), pid in jvms, listening[pid].orEmpty())
        }
    }

    fun candidate(handle: ProcessHandle, jvmDisplayName: String? = null): ProcessCandidate {
        val info = handle.info()
        // A missing start time becomes 0; missing command or arguments, an empty string.
        return ProcessCandidate(
            pid = handle.pid(),
            startedAt = info.startInstant().map { it.toEpochMilli() }.orElse(0L),
            command = info.command().orElse(""),
            args = info.arguments().map { it.joinToString(" ") }.orElse(""),
            jvmDisplayName = jvmDisplayName,
        )
    }

    /** The running process [pid]; refused when it is gone or is not the one that started at [startedAt]. */
    fun find(pid: Long, startedAt: Long?): ProcessCandidate {
        // Unknown and dead pids are refused alike.
        val handle = ProcessHandle.of(pid).filter { it.isAlive }.orElse(null)
            ?: throw Refused("Process $pid is not running.")
        val process = candidate(handle)
        // A start within a second is the same process, catching pid reuse: recorded 1000 against
        // 1800 passes, against 2500 is refused.
        if (startedAt != null && startedAt > 0 && abs(process.startedAt - startedAt) > 1000) {
            throw Refused("Process $pid is another program now: it started at ${process.startedAt}, not $startedAt.")
        }
        return process
    }

    /** [listening]: (host, port) pairs the process listens on. */
    fun info(process: ProcessCandidate, listed: Boolean, listening: List<Pair<String, Int>> = emptyList()): ProcessInfo {
        // A JVM is one the Attach API listed or one with an executable named java or java.exe;
        // only listed JVMs are usable.
        val jvm = listed || process.executable == "java" || process.executable == "java.exe"
        val usable = listed && process.pid != self
        // The self check comes first, so the listed sidecar gets its own text.
        val detail = when {
            process.pid == self -> "The tracer sidecar itself."
            usable -> "A JVM the Attach API lists: its threads are sampled through JMX."
            jvm -> "A JVM the Attach API does not list (another user's, or attach is disabled)."
            else -> "No adapter in this build follows this program."
        }
        // E.g. display name "/opt/app.jar --port 80" gives "app.jar"; else the executable, else
        // "process <pid>".
        val name = process.jvmDisplayName?.substringBefore(' ')?.substringAfterLast('/')?.ifEmpty { null }
            ?: process.executable.ifEmpty { "process ${process.pid}" }
        // cwd is null where the /proc link is unreadable; ports and listens stay index-aligned.
        return ProcessInfo(
            pid = process.pid,
            startedAt = process.startedAt,
            name = name,
            command = process.command,
            args = process.args,
            runtime = if (jvm) JvmAdapter.ID else "native",
            adapter = if (jvm) JvmAdapter.ID else "",
            usable = usable,
            capabilities = if (usable) JvmAdapter.info.capabilities else emptyList(),
            detail = detail,
            cwd = runCatching { Files.readSymbolicLink(Path.of("/proc/${process.pid}/cwd")).toString() }.getOrNull(),
            ports = listening.map { it.second },
            listens = listening.map { it.first },
        )
    }

    /** pid to the (host, port) pairs it listens on over TCP, from lsof where it is installed. */
    private fun listening(): Map<Long, List<Pair<String, Int>>> {
        // Without lsof, no ports are reported and the listing goes on.
        if (!Files.isExecutable(LsofLocator.lsofPath)) return emptyMap()
        // -nP keeps hosts and ports numeric; -Fpn emits only pid and name lines.
        val lsof = ProcessBuilder(LsofLocator.lsofPath.toString(), "-nP", "-iTCP", "-sTCP:LISTEN", "-Fpn")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val found = HashMap<Long, MutableList<Pair<String, Int>>>()
        var pid = 0L
        // Field lines: "p<pid>" starts a process, "n<host>:<port>" names one of its sockets.
        lsof.inputStream.bufferedReader().forEachLine { line ->
            when {
                // An unparsable pid line files the sockets after it under 0.
                line.startsWith("p") -> pid = line.drop(1).toLongOrNull() ?: 0L
                line.startsWith("n") -> {
                    // Cutting at the last colon keeps IPv6 hosts whole: "n[::1]:8080" gives [::1]
                    // and 8080.
                    val host = line.drop(1).substringBeforeLast(':')
                    val port = line.substringAfterLast(':').toIntOrNull()
                    // The list is created even when the port does not parse, so a pid may map to
                    // an empty list.
                    val pairs = found.getOrPut(pid) { mutableListOf() }
                    if (port != null && (host to port) !in pairs) pairs.add(host to port)
                }
            }
        }
        // Output is read to its end first; the wait is capped at ten seconds, and the map is
        // returned either way.
        lsof.waitFor(10, TimeUnit.SECONDS)
        return found
    }
}
