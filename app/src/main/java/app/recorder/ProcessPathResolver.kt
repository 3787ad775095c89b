/*
 * Turns a process description into a project root directory path by gathering candidate paths and
 * asking ProjectMarkers for the first root it finds. Candidates come in a fixed order: existing
 * paths found in the argument string, then the command itself for native, go and rust runtimes,
 * then the working directory. Each candidate is made absolute and normalized, and is dropped if it
 * falls under a system prefix. Evaluation is lazy, so later candidates are never checked once one
 * yields a root. Argument scanning skips dash-prefixed tokens and rejoins paths that were split at
 * spaces.
 */
package app.recorder

import com.altatix.projectmodel.ProjectMarkers
import com.altatix.tracer.protocol.ProcessInfo

import java.nio.file.Files
import java.nio.file.Path

/**
 * Resolves a [ProcessInfo] into a project directory by collecting candidate paths
 * (argv paths, the executable for native runtimes, and the working directory)
 * and checking each for a project root.
 */
object ProcessPathResolver {
    /**
     * Path prefixes that identify system runtime locations. argv paths that fall under
     * these prefixes are not project directories and must not be used as project roots.
     */
    private val systemPrefixes =
        listOf(
            "/opt/homebrew/",
            "/usr/",
            "/Applications/",
            "/Library/",
            "/System/",
            "/private/var/folders/",
            "/nix/",
        )

    /**
     * Resolves [info] to its project root path, or `null` if it cannot be determined.
     *
     * @param home User home directory (defaults to `System.getProperty("user.home")`).
     * @param prefixes System runtime path prefixes for filtering (defaults to [systemPrefixes]).
     */
    fun resolveProjectRoot(
        info: ProcessInfo,
        home: Path = Path.of(System.getProperty("user.home")),
        prefixes: List<String> = systemPrefixes,
    ): String? {
        // A cwd string that Path.of rejects becomes null, so it neither aborts resolution nor
        // serves as a base for relative arguments.
        val cwd = info.cwd?.let { runCatching { Path.of(it) }.getOrNull() }
        val candidates =
            buildList {
                addAll(extractPaths(info.args, cwd))
                // For these runtimes the command string is also tried as a path, a relative one
                // against the process's cwd; other runtimes contribute only argv paths and the cwd.
                if (info.runtime == "native" || info.runtime == "go" || info.runtime == "rust") {
                    runCatching { cwd?.resolve(info.command) ?: Path.of(info.command).takeIf { it.isAbsolute } }.getOrNull()?.let { add(it) }
                }
                if (cwd != null) add(cwd)
            }

        return candidates
            .asSequence()
            .map { it.toAbsolutePath().normalize() }
            .filter { resolved -> prefixes.none { resolved.toString().startsWith(it) } }
            .mapNotNull { path -> findProjectRoot(path, home) }
            .firstOrNull()
            ?.toString()
    }

    /**
     * Splits whitespace-delimited [args] and returns all tokens that resolve to existing
     * paths not containing "node_modules". Tries these strategies in order:
     *  1. Individual token is an absolute path that exists.
     *  2. Individual token is a relative path that exists when resolved against [cwd].
     *  3. A path containing spaces was split into several tokens: join a contiguous run of
     *     tokens with spaces and check whether the joined path exists (stops at a token
     *     starting with a dash, looks at up to 6 tokens, and continues after a match).
     */
    private fun extractPaths(
        args: String,
        cwd: Path?,
    ): List<Path> {
        val tokens = args.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val paths = mutableListOf<Path>()
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]

            // Dash-prefixed tokens are never treated as paths, including forms like --config=/x.
            if (token.startsWith("-")) {
                i++
                continue
            }

            val direct = resolveExistingPath(token, cwd)
            if (direct != null) {
                paths.add(direct)
                i++
                continue
            }

            var spaceEncodedFound = false
            // With i=2 and 10 tokens, end is min(7, 9)=7, so joins cover tokens 2..3 up to 2..7,
            // at most six tokens.
            val end = minOf(i + 6 - 1, tokens.lastIndex)
            for (j in (i + 1)..end) {
                // A flag ends the run because a path split at spaces cannot continue past an
                // option.
                if (tokens[j].startsWith("-")) break
                val joined = tokens.subList(i, j + 1).joinToString(" ")
                val resolved = resolveExistingPath(joined, cwd)
                if (resolved != null) {
                    paths.add(resolved)
                    // Scanning resumes after the last joined token, so its pieces are not
                    // reconsidered as separate paths.
                    i = j + 1
                    spaceEncodedFound = true
                    break
                }
            }
            // When no join matched, only the current token is consumed, and the next token starts
            // a fresh attempt.
            if (!spaceEncodedFound) i++
        }
        return paths
    }

    /**
     * Returns the resolved [Path] if [path] contains a slash, does not contain "node_modules"
     * and exists, null otherwise.
     * Absolute paths are used as-is; relative paths are resolved against [cwd].
     */
    private fun resolveExistingPath(
        path: String,
        cwd: Path?,
    ): Path? {
        // A token without a slash, such as a bare script name, is never treated as a path.
        if (!path.contains('/') || path.contains("node_modules")) return null
        val resolved =
            runCatching {
                when {
                    path.startsWith("/") -> Path.of(path)
                    cwd != null -> cwd.resolve(path)
                    else -> null
                }
            }.getOrNull() ?: return null
        // Existence is checked on disk at call time, so a deleted or mistyped path is skipped.
        return resolved.takeIf { Files.exists(it) }
    }

    private fun findProjectRoot(
        resolved: Path,
        home: Path,
    ): Path? = ProjectMarkers.findRoot(resolved, home)
}
