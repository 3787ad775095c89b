/*
 * Models Go goroutine stack dumps as one record per goroutine, with a header pattern that captures
 * the id and first state word and a frame pattern that captures file and line from indented lines.
 */
package com.altatix.tracer.adapter.go

import com.altatix.tracer.protocol.Frame

/**
 * Goroutine model and line patterns for Go goroutine stack dumps.
 */
object GoroutineDumps {
    /**
     * For the header `goroutine 18 [chan receive, 2 minutes]:`, the header pattern yields id 18
     * and state `chan receive`, so working is false.
     */
    data class Goroutine(
        val id: Long,
        val state: String,
        val thread: String,
        val frames: List<Frame>,
    ) {
        /**
         * True when the goroutine is actively executing, wanting to execute, or paused in a syscall.
         */
        val working: Boolean get() = state == "running" ||
            state == "runnable" ||
            state == "syscall"
    }

    // Captures [id, state]. The rest of the header after the first state word is ignored.
    // Accepts both `goroutine 18 [running]:` and `goroutine 18 gp=0x... m=... [running]:`.
    private val goroutineHeader = Regex("""^goroutine (\d+) (?:gp=\S+ m=\S+ (?:mp\.id=\S+ )?)?\[([^\],]+)""")

    // Captures file:line. Any leading whitespace is tolerated; the optional `+0xNN`
    // trailer is matched but not captured.
    private val frameLine = Regex("""^\s+(.+):(\d+)(?: \+0x[0-9a-f]+)?\s*$""")
}
