package app.recorder

import com.altatix.tracer.host.Resolved
import com.altatix.tracer.protocol.Frame
import java.nio.file.Path

/**
 * Finds the project file a frame ran in, among the project's source files: by the owner's package
 * and the file name ("class"), by a path the frame names ("path"), or by a file name only one
 * source file has ("name"). Paths come back relative to the project root.
 */
class FrameResolver(
    private val rootProvider: () -> Path?,
    private val sourceFilesProvider: () -> List<String>,
) {
    private var files: List<String>? = null
    private var byName: Map<String, List<String>> = emptyMap()
    private var version = 0L

    /** Moves whenever the list of source files changes, so earlier resolutions can be redone. */
    @Synchronized
    fun version(): Long {
        refresh()
        return version
    }

    @Synchronized
    fun resolve(frame: Frame): Resolved {
        refresh()
        val file = frame.file?.takeIf { it.isNotEmpty() } ?: return Resolved.NONE
        val candidates = byName[file.substringAfterLast('/')] ?: return Resolved.NONE
        frame.owner?.takeIf { '/' !in file }?.let { owner ->
            val pkg = owner.substringBeforeLast('.', "").replace('.', '/')
            val expected = if (pkg.isEmpty()) file else "$pkg/$file"
            candidates.firstOrNull { it == expected || it.endsWith("/$expected") }?.let { return Resolved(it, "class") }
        }
        if ('/' in file) {
            val given = relative(file)
            candidates.firstOrNull { it == given || it.endsWith("/$given") || given.endsWith("/$it") }
                ?.let { return Resolved(it, "path") }
        }
        return if (candidates.size == 1) Resolved(candidates[0], "name") else Resolved.NONE
    }

    private fun refresh() {
        val now = runCatching { sourceFilesProvider() }.getOrDefault(emptyList())
        if (now == files) return
        files = now
        byName = now.map(::relative).distinct().groupBy { it.substringAfterLast('/') }
        version++
    }

    /** A path under the root, relative to it; any other path as given. */
    private fun relative(file: String): String {
        val root = rootProvider() ?: return file
        val path = runCatching { Path.of(file) }.getOrNull() ?: return file
        return if (path.isAbsolute && path.normalize().startsWith(root.toAbsolutePath().normalize())) {
            root.toAbsolutePath().normalize().relativize(path.normalize()).toString()
        } else {
            file
        }
    }
}
