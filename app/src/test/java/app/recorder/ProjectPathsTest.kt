/*
 * Checks how processes and stack frames are tied to a project folder. TracerHost.ProcessMatcher
 * decides whether a process's command, arguments or working folder lie inside a project.
 * ProcessPathResolver finds a project root, marked here by pom.xml, from a jar path or the working
 * folder. FrameResolver maps stack frames to project files from a file list it is given as a
 * function.
 */
package app.recorder

import com.altatix.tracer.protocol.Frame
import com.altatix.tracer.protocol.ProcessInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ProjectPathsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a process belongs to the project by its command, arguments or folder, not by a longer name`() {
        val proj = "$dir/proj"
        // The arguments are command, arguments, working folder and project root; a command inside
        // the project matches.
        assertTrue(TracerHost.ProcessMatcher.matches("$proj/bin/app", "", null, proj))
        assertTrue(TracerHost.ProcessMatcher.matches("java", "-jar --config=$proj/app.yml", null, proj))
        assertTrue(TracerHost.ProcessMatcher.matches("java", "", "$proj/web", proj))
        // Paths that only start with the project's name, such as proj-beta, proj-old or projx, do
        // not match.
        assertFalse(TracerHost.ProcessMatcher.matches("$proj-beta/bin/app", "$proj-old/x", "${proj}x", proj))
    }

    @Test
    fun `the project root of a process is found from its arguments or its folder`() {
        val proj = Files.createDirectories(dir.resolve("home/proj"))
        Files.createFile(proj.resolve("pom.xml"))
        val jar = Files.createDirectories(proj.resolve("target")).resolve("app.jar").also { Files.createFile(it) }
        fun info(args: String, cwd: String?) =
            ProcessInfo(1, 0, "java", "/usr/bin/java", args, "jvm", "jvm", true, emptyList(), "", cwd)

        // An absolute jar path leads up to the folder holding pom.xml.
        assertEquals(proj.toString(), ProcessPathResolver.resolveProjectRoot(info("-jar $jar", null), dir.resolve("home")))
        // A relative jar path is read against the process's working folder.
        assertEquals(proj.toString(), ProcessPathResolver.resolveProjectRoot(info("-jar target/app.jar", proj.toString()), dir.resolve("home")))
        // When the second argument is the project folder itself, no root is returned.
        assertNull(ProcessPathResolver.resolveProjectRoot(info("-jar $jar", null), proj))
        // No arguments, and a working folder without pom.xml, give no root.
        assertNull(ProcessPathResolver.resolveProjectRoot(info("", dir.resolve("home").toString()), dir.resolve("home")))
    }

    @Test
    fun `frames resolve to project files by package, path or a unique name`() {
        val files = mutableListOf("src/main/java/shop/Cart.java", "a/Util.java", "b/Util.java", "$dir/web/app.js")
        val resolver = FrameResolver({ dir }, { files.toList() })

        // A nested class name, Cart$Line, still resolves by its package path to shop/Cart.java.
        assertEquals("src/main/java/shop/Cart.java", resolver.resolve(Frame("Cart.total", "shop.Cart\$Line", "Cart.java", 3)).path)
        assertEquals("class", resolver.resolve(Frame("Cart.total", "shop.Cart", "Cart.java", 3)).match)
        // No file matches the package, but Cart.java is the only file of that name, so it matches
        // by name.
        assertEquals("name", resolver.resolve(Frame("f", "other.Cart", "Cart.java", 3)).match)
        assertEquals("b/Util.java", resolver.resolve(Frame("u", "b.Util", "Util.java", 1)).path)
        // Two files are named Util.java and neither is under package c, so no path is chosen.
        assertNull(resolver.resolve(Frame("u", "c.Util", "Util.java", 1)).path)
        // An absolute file name in the frame is given back relative to the project folder.
        assertEquals("web/app.js", resolver.resolve(Frame("f", null, "$dir/web/app.js", 1)).path)
        assertNull(resolver.resolve(Frame("get", "java.util.HashMap", "HashMap.java", 1)).path)

        // version stays the same while the file list does not change, and changes once a file is
        // added, because the list is read through the supplier.
        val before = resolver.version()
        assertEquals(before, resolver.version())
        files += "src/main/java/shop/Order.java"
        assertNotEquals(before, resolver.version())
    }
}
