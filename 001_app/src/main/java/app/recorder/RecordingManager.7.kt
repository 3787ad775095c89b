/*
 * Turns producer state into recorder target responses, checks whether a working directory lies
 * inside the current project, and derives package globs from source file paths. The project root
 * and the source file list come from providers that are read on every call, so results follow
 * whatever they currently return. For a collector endpoint, a descriptor is written into the data
 * directory only when the endpoint differs from the recorded one, and the endpoint is recorded
 * after a successful write.
 */
package app.recorder

import com.altatix.client.response.RecorderTargetResponse
import com.altatix.tracer.recording.CollectorEndpoint
import com.altatix.tracer.recording.RecorderArtifacts
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class RecordingManager(
    private val store: TraceTransferClient,
    private val pathProvider: () -> Path?,
    private val sourceFilesProvider: () -> List<String>,
    private val dataDir: Path?,
    private val artifacts: RecorderArtifacts,
) : RecordingClient, TraceEventListener {
    private companion object {
        /**
         * Group 1 is the path below the Java or Kotlin source root, e.g.
         * "m/src/main/kotlin/app/rec/X.kt" gives "app/rec/X.kt".
         */
        val sourcePathPattern = Regex("""(?:^|/)src/main/(?:java|kotlin)/(.+\.(?:java|kt))$""")
    }

    private fun ProducerState.toTargetResponse(session: RecordingSession? = findRecording()) = RecorderTargetResponse(
        id = id,
        language = language,
        framework = framework,
        workingDir = workingDir,
        patterns = patterns,
        startedAt = startedAt,
        host = host,
        runtime = runtime,
        sources = sources,
        note = listOfNotNull(note?.takeIf { it.isNotBlank() }, subtitle).joinToString(" · ").takeIf { it.isNotEmpty() },
        isInWorkspace = isWithinProject(workingDir),
        isActive = !isFinished,
        updatedAt = updatedAt,
        producers = producers.values.map {
            // A producer is active only while the session is active, and then either every
            // producer is (shared) or only the one whose id equals the session's detail.
            it.copy(active = session?.isActive == true && (isShared || it.id == session.detail))
        },
        activeRecordingId = session?.takeIf { it.isActive }?.sessionId,
    )

    private fun isWithinProject(workingDir: String): Boolean {
        val root = pathProvider() ?: return false
        // Raw and real path forms are both compared, so symlinked roots still match, and a failing
        // toRealPath is dropped.
        val roots = listOfNotNull(root.toString(), runCatching { root.toRealPath().toString() }.getOrNull()).distinct()
        val candidates = listOfNotNull(
            workingDir,
            runCatching { Path.of(workingDir).toRealPath().toString() }.getOrNull(),
        ).distinct()
        // Adding "/" keeps root "/proj" from matching "/proj2"; an empty working directory never
        // matches.
        return workingDir.isNotEmpty() &&
            roots.any { projectRoot -> candidates.any { it == projectRoot || it.startsWith("$projectRoot/") } }
    }

    /**
     * Derives glob patterns covering a project's source packages. Prefers a single
     * package.* when the common package prefix runs at least two segments deep;
     * otherwise emits a glob for the first two segments of each distinct package,
     * at most eight.
     */
    private fun findSourcePackages(): List<String> {
        val packages = runCatching { sourceFilesProvider() }.getOrDefault(emptyList()).mapNotNull { file ->
            val pkgPath = sourcePathPattern.find(file)?.groupValues?.get(1)?.substringBeforeLast('/', "")
            // Files directly under the source root have an empty package and are skipped.
            if (pkgPath.isNullOrEmpty()) null else pkgPath.split('/')
        }.distinct()

        if (packages.isEmpty()) return emptyList()

        var common = packages.first()
        for (pkg in packages) {
            // For example, com/acme/a and com/acme/b narrow to [com, acme], giving "com.acme.*".
            common = common.zip(pkg).takeWhile { it.first == it.second }.map { it.first }
        }
        if (common.size >= 2) {
            return listOf("${common.joinToString(".")}.*")
        }

        // Common prefix too shallow — collect distinct two-segment package groups
        return packages
            .map { pkg -> pkg.take(2).joinToString(".") + ".*" }
            .distinct()
            .take(8)
    }

    private suspend fun deleteTracerArtifacts(endpoint: CollectorEndpoint) {
        val target = dataDir ?: return
        val tracerDir = target.resolve("tracer")
        // Nothing is written when this endpoint is already the recorded one.
        if (submitAndAwait { collectorEndpoint == endpoint }) return
        val mounted = runInterruptible(Dispatchers.IO) { artifacts.writeDescriptor(tracerDir, endpoint) }
        // The endpoint is recorded only after a successful write, so a failed write is attempted
        // again on the next call.
        if (!mounted) return
        submitAndAwait { collectorEndpoint = endpoint }
    }
}
