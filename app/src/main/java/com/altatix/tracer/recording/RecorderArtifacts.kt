/*
 * Extracts each runtime's bundled recorder files from classpath resources into directories under
 * home that are named after a hash of their content, and builds per-runtime launch instructions
 * around the extracted paths. Every path accessor and response builder goes through
 * extractArtifacts, which returns the directory, or null when any resource is absent.
 * launchResponses shares one collector address and token environment across all builders. Shell
 * text is assembled with formatEnv and shellQuote, so paths containing spaces or quotes survive
 * being pasted into a shell.
 */
package com.altatix.tracer.recording

import com.altatix.client.response.RecorderLaunchResponse
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.HexFormat

/**
 * The recorder's own files, extracted from the plugin's resources into [home] so they can be
 * handed out as paths. A missing resource yields a launch response that says so instead of a
 * command.
 */
internal class RecorderArtifacts(
    private val home: Path,
    private val resource: (String) -> ByteArray? = defaultResource,
) {
    /**
     * Extracts a different file set from VITE_FILES, so its hash and therefore its directory
     * differ from viteLaunchPath's, even though both use the vite prefix.
     */
    fun viteAttachPath(): Path? =
        extractArtifacts("vite", listOf("attach.mjs", "runtime.js"))?.resolve("attach.mjs")

    /** Replaces the dev script, so it wraps vite instead of editing the project's config. */
    fun viteLaunchPath(): Path? =
        extractArtifacts("vite", VITE_FILES)?.resolve("launch.mjs")

    /** The register script as a `file:` URI. */
    fun nodeRegisterUri(): String? =
        extractArtifacts("node", listOf("register.mjs", "core.cjs"))
            ?.resolve("register.mjs")
            ?.toUri()
            ?.toString()

    /** The directory to put on `PYTHONPATH`, not a file to run: the recorder loads through
     * `sitecustomize`. */
    fun pythonRecorderPath(): Path? =
        extractArtifacts("python-recorder", PYTHON_FILES)

    /** The top-level Go sources of the recorder; the `rt/` files are extracted beside them but not listed. */
    fun goSourcePaths(): List<Path> =
        extractArtifacts("go", GO_FILES)?.let { dir ->
            GO_FILES.filterNot { '/' in it }.map(dir::resolve)
        }.orEmpty()

    /**
     * Null when driver.py is not among the resources.
     */
    fun lldbDriverPath(): Path? =
        extractArtifacts("lldb", LLDB_FILES)?.resolve("driver.py")

    /**
     * The directory is named from the jar's own hash, so a changed jar is written to a fresh
     * directory rather than over the old one.
     */
    fun jvmAgentPath(): Path? =
        extractArtifacts("jvm", listOf("wtfcode-agent.jar"))?.resolve("wtfcode-agent.jar")

    /** One launch response per runtime: Vite, JVM, Node, Python and Go. */
    fun launchResponses(
        endpoint: CollectorEndpoint,
        packages: List<String>,
        projectRoot: Path?,
    ): List<RecorderLaunchResponse> {
        // A LinkedHashMap keeps insertion order, so formatEnv always prints the address before the
        // token.
        val base = linkedMapOf(
            "WTFCODE_TRACE_ADDR" to endpoint.address,
            "WTFCODE_TRACE_TOKEN" to endpoint.token,
        )
        // Copies base instead of mutating it, so only the Node and Python responses carry
        // WTFCODE_TRACE_ROOT; the Vite, JVM and Go responses keep the plain map.
        val baseWithRoot: Map<String, String> =
            if (projectRoot == null) base else LinkedHashMap(base).apply {
                put("WTFCODE_TRACE_ROOT", "$projectRoot")
            }

        // Each builder extracts its own files again; after the first call, files already on disk
        // with the right size are skipped, so repeat calls do no writing.
        return listOf(
            viteLaunchResponse(base),
            jvmLaunchResponse(base, packages),
            nodeLaunchResponse(baseWithRoot),
            pythonLaunchResponse(baseWithRoot),
            goLaunchResponse(base),
        )
    }

    private fun viteLaunchResponse(base: Map<String, String>): RecorderLaunchResponse {
        val dir = extractArtifacts("vite", VITE_FILES)
            ?: return missingRecorderResponse("vite", "Web app (Vite)", "deployable/tracer-vite")

        return RecorderLaunchResponse(
            "vite",
            "Web app (Vite)",
            "${formatEnv(base)} node ${shellQuote(dir.resolve("launch.mjs").toString())}",
            base,
            "Run it in the web app's folder instead of its usual dev command (it takes --port, " +
                "--host and --open). It starts the app's own Vite dev server with the recorder added; " +
                "the project's files and config are not changed.",
            "import wtfcode from " +
                "${singleQuote(dir.resolve("index.mjs").toString())}\n// vite.config: plugins: [wtfcode(), …]",
            supported = true,
            altLabel = "--port 5173",
            altCommand = "Or add the plugin to the app's own vite.config",
            altDescription =
                "With the plugin in its config, the app's usual dev command reports whenever wtfcode is running.",
        )
    }

    private fun jvmLaunchResponse(
        base: Map<String, String>,
        packages: List<String>,
    ): RecorderLaunchResponse {
        // A missing agent jar gets its own message rather than missingRecorderResponse, and the
        // response has an empty command and null fields.
        val agent = jvmAgentPath()
            ?: return RecorderLaunchResponse(
                "jvm",
                "Java or Kotlin backend",
                "",
                null,
                null,
                null,
                "The Java agent is not packaged in this build.",
            )

        // Packages are joined with semicolons, so ["com.a.*", "org.b"] becomes
        // include=com.a.*;org.b, and an empty list falls back to the placeholder pattern. Because
        // '*' and ';' fall outside shellQuote's bare set, formatEnv single-quotes the whole
        // JAVA_TOOL_OPTIONS value.
        val env = base + ("JAVA_TOOL_OPTIONS" to "-javaagent:$agent=include=${packages.joinToString(";").ifEmpty { "your.package.*" }}")
        // The same option without the environment, shown as the alternative to paste into a run
        // configuration.
        val javaAgent = "-javaagent:$agent=include=${packages.joinToString(";").ifEmpty { "your.package.*" }}"

        return RecorderLaunchResponse(
            "jvm",
            "Java or Kotlin backend",
            formatEnv(env),
            env,
            "Put it in front of the command that starts the backend (java -jar, ./gradlew bootRun, " +
                "mvn spring-boot:run). Every JVM that command starts loads the recorder; only classes " +
                "matching include are instrumented.",
            javaAgent,
            altLabel = "./gradlew bootRun",
            altCommand = "Or as a JVM option",
            altDescription = "Add it to the run configuration, with WTFCODE_TRACE_ADDR and " +
                "WTFCODE_TRACE_TOKEN from the command above.",
        )
    }

    private fun nodeLaunchResponse(base: Map<String, String>): RecorderLaunchResponse {
        val dir = extractArtifacts("node", listOf("register.mjs", "core.cjs"))
            ?: return missingRecorderResponse("node", "Node.js backend", "deployable/tracer-node")

        val register = dir.resolve("register.mjs")
        // Node is given a file: URI rather than a plain path. Its characters all sit in
        // shellQuote's bare set, so a path without spaces stays unquoted.
        val env = base + ("NODE_OPTIONS" to "--import=${register.toUri()}")

        return RecorderLaunchResponse(
            "node",
            "Node.js backend",
            formatEnv(env),
            env,
            "Put it in front of the command that starts the backend (node server.js, npm run dev, " +
                "tsx src/main.ts; Node 22.15 or later). Every Node process that command starts loads the " +
                "recorder, and only one that runs the project's own files reports. JavaScript and " +
                "TypeScript files of the open folder are followed; node_modules is not. If you already " +
                "set NODE_OPTIONS, add this --import to yours.",
            "node --import ${shellQuote(register.toString())} server.js",
            altLabel = "npm run dev",
            altCommand = "Or for one process",
            altDescription = "With WTFCODE_TRACE_ADDR and WTFCODE_TRACE_TOKEN from the command above in its environment.",
        )
    }

    private fun pythonLaunchResponse(base: Map<String, String>): RecorderLaunchResponse {
        val dir = extractArtifacts("python-recorder", PYTHON_FILES)
            ?: return RecorderLaunchResponse(
                "python",
                "Python backend",
                "",
                null,
                null,
                null,
                "The Python recorder is not packaged in this build.",
            )

        // The env map holds only the recorder directory. Any existing PYTHONPATH is kept only by
        // the shell text on the next line.
        val env = base + ("PYTHONPATH" to "$dir")
        // The escaped dollars produce a literal ${PYTHONPATH:+:$PYTHONPATH}. The shell appends a
        // colon and the old value only when it is set and non-empty, which leaves the recorder
        // directory first on the path.
        val command = "${formatEnv(base)} PYTHONPATH=${shellQuote("$dir")}\${PYTHONPATH:+:\$PYTHONPATH}"

        return RecorderLaunchResponse(
            "python",
            "Python backend",
            command,
            env,
            "Put it in front of the command that starts the backend (python app.py, uvicorn app:app, " +
                "flask run, python manage.py runserver, pytest; Python 3.12 or later). Every Python " +
                "process that command starts loads the recorder, and only one that runs the project's own " +
                "files reports. Python files of the open folder are followed; installed packages and the " +
                "standard library are not.",
            env.entries.joinToString("\n") { (k, v) -> "$k=$v" },
            altLabel = "python app.py",
            altCommand = "Or as environment variables",
            altDescription = "For a run configuration. If it already sets PYTHONPATH, put this folder first in it.",
        )
    }

    private fun goLaunchResponse(base: Map<String, String>): RecorderLaunchResponse {
        val dir = extractArtifacts("go", GO_FILES)
            ?: return RecorderLaunchResponse(
                "go",
                "Go backend",
                "",
                null,
                null,
                null,
                "The Go recorder is not packaged in this build.",
            )

        // Only top-level files, those without '/', are passed to go run, each quoted and joined by
        // spaces. The rt/ files are extracted into a subdirectory but not named on the command
        // line.
        val driver = GO_FILES.filterNot { '/' in it }.joinToString(" ") { shellQuote("${dir.resolve(it)}") }
        return RecorderLaunchResponse(
            "go",
            "Go backend",
            "${formatEnv(base)} go run $driver",
            base,
            "Put it in front of the go command that starts the backend, in the module's folder (go run, " +
                "go build, go test). It builds the program with probes in the module's own packages " +
                "through a build overlay: your files, go.mod and go.sum are not written, and dependencies " +
                "are not recorded. A binary built this way reports whenever wtfcode is running.",
            "go run $driver build -o bin/server ./cmd/server",
            altLabel = "go run ./cmd/server",
            altCommand = "Or build once and run the binary as usual",
            altDescription =
                "The binary finds wtfcode by itself when it starts; WTFCODE_TRACE_ADDR and " +
                    "WTFCODE_TRACE_TOKEN are only needed to point it elsewhere.",
        )
    }

    /**
     * Used for Vite and Node. The directory argument only appears in the message text.
     */
    private fun missingRecorderResponse(runtime: String, label: String, directory: String) =
        RecorderLaunchResponse(
            runtime,
            label,
            "",
            null,
            null,
            null,
            "This recorder is not packaged in this build (run pnpm build in $directory).",
        )

    /** Writes the files into a directory named after their content hash; a file already there with
     * the right size is kept. Returns null if any resource is missing. */
    private fun extractArtifacts(runtime: String, files: List<String>): Path? {
        // map is inline, so this return exits extractArtifacts itself. The first missing resource
        // therefore aborts before anything is hashed or written.
        val sources = files.map { name ->
            name to (resource("/tracer/$runtime/$name") ?: return null)
        }
        val digest = MessageDigest.getInstance("SHA-256")
        // Only contents are hashed, in list order, not names, so any byte change in any file
        // produces a new directory.
        sources.forEach { (_, content) -> digest.update(content) }
        // The digest is 64 hex characters, and only the first 12 go into the directory name, for
        // example go-0123456789ab.
        val version = digest.digest().let(HexFormat.of()::formatHex)
        val dir = home.resolve("$runtime-${version.take(12)}")

        sources.forEach { (name, content) ->
            val target = dir.resolve(name)
            // A regular file of the same byte length counts as current and is not rewritten.
            if (Files.isRegularFile(target) && Files.size(target) == content.size.toLong()) return@forEach
            Files.createDirectories(dir)
            // Restricts the directory to its owner. runCatching swallows the failure where POSIX
            // permissions are unsupported, for example on Windows, so extraction still proceeds
            // there.
            runCatching { Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------")) }
            // Needed for nested names such as rt/client.go, whose parent is a subdirectory of dir.
            Files.createDirectories(target.parent)
            // The temp file is created beside the target, so the move stays on one filesystem and
            // ATOMIC_MOVE can succeed. A reader therefore sees either the old file or the complete
            // new one, never a partial write.
            val temp = Files.createTempFile(target.parent, target.fileName.toString(), ".tmp")
            Files.write(temp, content)
            Files.move(
                temp,
                target,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }
        // The directory is returned even when every file was already present.
        return dir
    }

    /**
     * Values are quoted and keys are not, so {A=x, B=a b} becomes "A=x B='a b'".
     */
    private fun formatEnv(env: Map<String, String>): String =
        env.entries.joinToString(" ") { (k, v) -> "$k=${shellQuote(v)}" }

    private fun shellQuote(s: String): String {
        // Strings made only of letters, digits and /._-:= are returned bare.
        if (s.all { it.isLetterOrDigit() || it in "/._-:=" }) return s
        // Each ' becomes '\'' (close the quote, add an escaped quote, reopen), so it's becomes
        // 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'"
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the escape backslashes added for
     * quotes are not doubled again; C:\a'b becomes 'C:\\a\'b'.
     */
    private fun singleQuote(s: String): String =
        "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'"

    companion object {
        private val VITE_FILES = listOf("index.mjs", "launch.mjs", "runtime.js")
        /**
         * Entries containing '/' are extracted into the rt subdirectory, and goSourcePaths and
         * goLaunchResponse leave them out.
         */
        private val GO_FILES = listOf(
            "main.go",
            "plan.go",
            "instrument.go",
            "values.go",
            "rt/calibrate.go",
            "rt/client.go",
            "rt/json.go",
            "rt/lanes.go",
            "rt/locate.go",
            "rt/probe.go",
            "rt/values.go",
        )
        private val LLDB_FILES = listOf("driver.py")
        /**
         * Python's site module imports sitecustomize automatically at startup when it is on the
         * path, which is why pythonRecorderPath returns a directory rather than a file.
         */
        private val PYTHON_FILES = listOf(
            "sitecustomize.py",
            "_wtfcode_trace.py",
            "_wtfcode_probe.py",
            "_wtfcode_sources.py",
            "_wtfcode_client.py",
            "_wtfcode_values.py",
        )

        /**
         * Resources are looked up on the classpath under /tracer/<runtime>/<name>. A missing one
         * yields null, and use closes the stream after reading.
         */
        private val defaultResource: (String) -> ByteArray? = { path ->
            RecorderArtifacts::class.java.getResourceAsStream(path)?.use(InputStream::readBytes)
        }

        /** `wtfcode-tracer` under the system temp directory. */
        fun tempDirectory(): Path =
            Path.of(System.getProperty("java.io.tmpdir"), "wtfcode-tracer")
    }
}
