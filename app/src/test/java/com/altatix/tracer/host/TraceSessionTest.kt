/*
 * Unit-tests TraceSession without any sidecar. Samples are pushed through postSamples as batches
 * of folded stacks, whose frames are listed leaf first. A FrameResolver maps shop frames to two
 * project files under /proj, and results are read back with snapshot using the `project` or `all`
 * filter. The session's state is driven by postProcess, postProcessExit and postEnded, and
 * postReset clears the counts. All sessions share one coroutine scope, which is cancelled after
 * each test.
 */
package com.altatix.tracer.host

import app.recorder.FrameResolver
import com.altatix.client.response.TraceLaunchResponse
import com.altatix.client.response.TracedProcessResponse
import com.altatix.tracer.protocol.FoldedStack
import com.altatix.tracer.protocol.Frame
import com.altatix.tracer.protocol.SampleBatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

class TraceSessionTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val process = TracedProcessResponse(1, 0, "app", "java", "", "jvm", "jvm", true, emptyList(), "", true)
    /**
     * Maps the shop classes to their project files. java.util.HashMap has no project file, so it
     * is dropped under the `project` filter.
     */
    private val resolver = FrameResolver({ Path.of("/proj") }, { listOf("src/main/java/shop/Cart.java", "src/main/java/shop/Main.java") })

    @AfterEach
    fun stop() = scope.cancel()

    /**
     * maxFunctions defaults to 20 000 and is lowered only in the cap test.
     */
    private fun session(launch: TraceLaunchResponse? = null, maxFunctions: Int = 20_000) =
        TraceSession("s1", process, "jvm", "", 10, emptyList(), 0, resolver, scope, launch, maxFunctions = maxFunctions)

    private val main = Frame("Main.main", "shop.Main", "Main.java", 3)
    private val total = Frame("Cart.total", "shop.Cart", "Cart.java", 12)
    private val hash = Frame("HashMap.get", "java.util.HashMap", "HashMap.java", 500)

    /**
     * The batch's sample total is the sum of its stacks' counts. In the first test that is 6 for
     * batch 1 and 2 for batch 2, 8 in all.
     */
    private fun batch(seq: Long, vararg stacks: FoldedStack) =
        SampleBatch(seq, 0, 100, stacks.sumOf { it.count }, 0, 0, stacks.toList())

    @Test
    fun `self and total time, application time and paths`() = runBlocking {
        val session = session()
        session.postSamples(batch(1, FoldedStack("main", listOf(hash, total, main), 5), FoldedStack("main", listOf(main), 1)))
        session.postSamples(batch(2, FoldedStack("worker", listOf(main), 2)))

        val project = session.snapshot("project")
        // Under `project` the JDK leaf is dropped, so its 5 samples become Cart.total's self time.
        // Main.main's self time is 1 + 2 = 3.
        assertEquals(listOf("Cart.total", "Main.main"), project.hotFunctions.map { it.frame.function })
        val cart = project.hotFunctions.first()
        assertEquals("src/main/java/shop/Cart.java", cart.frame.path)
        assertEquals(5, cart.selfSamples)
        // 5 of the 8 samples pass through Cart.total: 5 / 8 = 0.625.
        assertEquals(0.625, cart.totalFraction)
        // The heaviest call chain, 5 of 8 samples, runs from main into Cart.total.
        assertEquals(listOf("Main.main", "Cart.total"), project.majorityPath.map { it.function })
        assertEquals(listOf("Main.main"), project.hotPath.map { it.function })
        assertEquals("worker", project.hotThread)

        val all = session.snapshot("all")
        // With the JDK frame kept, the order follows self samples of 5, 3 and 0.
        assertEquals(listOf("HashMap.get", "Main.main", "Cart.total"), all.hotFunctions.map { it.frame.function })
        // Main.main is on every stack, so its total is 5 + 1 + 2 = 8.
        assertEquals(8, all.hotFunctions[1].totalSamples)
    }

    @Test
    fun `the caps stop new frames and a reset clears the counts`() = runBlocking {
        val session = session(maxFunctions = 2)
        // One stack of three distinct frames with a cap of 2: only two frames are kept, and the
        // snapshot flags the overflow.
        session.postSamples(batch(1, FoldedStack("main", listOf(hash, total, main), 1)))
        val capped = session.snapshot("all")
        assertTrue(capped.overflowed)
        assertEquals(2, capped.hotFunctions.size)
        session.postReset()
        assertEquals(0, session.snapshot("all").samples)
    }

    @Test
    fun `a launched session waits, runs while a process is connected and stays ended`() = runBlocking {
        // A launch response makes the session start out `waiting` instead of `running`.
        val session = session(TraceLaunchResponse("jvm", "jvm", emptyMap(), "", ""))
        assertEquals("waiting", session.snapshot("all").state)
        session.postProcess(process)
        assertEquals("running", session.snapshot("all").state)
        // A process exit in a launched session returns it to waiting, ready for the next JVM.
        session.postProcessExit("The program exited.")
        assertEquals("waiting", session.snapshot("all").state)
        session.postEnded("Stopped.", 5)
        // Once ended, the session ignores new processes. It stays ended and keeps the endedAt that
        // was passed in, 5.
        session.postProcess(process)
        val ended = session.snapshot("all")
        assertEquals("ended", ended.state)
        assertEquals(5L, ended.endedAt)
    }
}
