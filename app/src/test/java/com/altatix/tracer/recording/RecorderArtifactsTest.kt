/*
 * Tests RecorderArtifacts with a temp home folder and a fake loader that returns bytes or null for
 * a resource path. One test checks that the JVM agent jar is extracted into a folder keyed by its
 * content and is not rewritten while the content is unchanged. The other test checks the launch
 * command built for the jvm runtime and the `unavailable` answers for runtimes with no packaged
 * resource.
 */
package com.altatix.tracer.recording

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class RecorderArtifactsTest {
    @TempDir
    lateinit var home: Path

    @Test
    fun `the agent jar is extracted once into a folder named after its content`() {
        var jar = byteArrayOf(1, 2, 3)
        var reads = 0
        // The loader serves only the agent jar and counts how often it is read. `jar` is
        // reassigned later to change the content.
        val artifacts = RecorderArtifacts(home) { path -> if (path == "/tracer/jvm/wtfcode-agent.jar") jar.also { reads++ } else null }

        val first = artifacts.jvmAgentPath()!!
        val written = Files.getLastModifiedTime(first)
        // The pause means any rewrite would give a visibly different modification time.
        Thread.sleep(20)
        assertEquals(first, artifacts.jvmAgentPath())
        assertEquals(written, Files.getLastModifiedTime(first))
        assertTrue(first.parent.fileName.toString().startsWith("jvm-"))

        jar = byteArrayOf(4, 5, 6)
        assertNotEquals(first.parent, artifacts.jvmAgentPath()!!.parent)
        // Three reads across three calls: the resource is read every time, and only the file write
        // is skipped when the folder exists.
        assertEquals(3, reads)
    }

    @Test
    fun `the jvm command quotes its include and the runtimes that are not packaged say so`() {
        val artifacts = RecorderArtifacts(home) { path -> if (path.startsWith("/tracer/jvm/")) byteArrayOf(1) else null }
        val responses = artifacts.launchResponses(CollectorEndpoint("127.0.0.1:4000", "t"), listOf("com.a.*", "org.b"), null)
            .associateBy { it.runtime }

        val jvm = responses.getValue("jvm")
        // The command sets the collector address and token as variables, then passes the agent
        // through a single-quoted JAVA_TOOL_OPTIONS.
        assertTrue(jvm.command.startsWith("WTFCODE_TRACE_ADDR=127.0.0.1:4000 WTFCODE_TRACE_TOKEN=t JAVA_TOOL_OPTIONS='-javaagent:"))
        // The include patterns are joined with `;` inside the quotes.
        assertTrue(jvm.command.endsWith("=include=com.a.*;org.b'"))
        for (runtime in listOf("vite", "node", "python", "go")) {
            assertEquals("", responses.getValue(runtime).command)
            assertTrue(responses.getValue(runtime).unavailable!!.contains("not packaged"), runtime)
        }
    }
}
