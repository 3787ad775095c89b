/*
 * Turns an Attached reply into a TraceSession that the host has registered. The process is
 * described through the host, with the working directory passed as a string, or null when the
 * provider gives none. Capabilities come from the attached process, the start time from the host's
 * clock, and the cache and scope from the host.
 */
package app.recorder

import com.altatix.tracer.host.TraceSession
import com.altatix.tracer.protocol.Attached
import kotlinx.coroutines.CoroutineScope

internal class StartTraceSession(
    private val attached: Attached,
    private val host: TracerHost,
) : suspend (CoroutineScope) -> TraceSession {
    override suspend fun invoke(scope: CoroutineScope): TraceSession {
        val process = attached.process
        val session = TraceSession(
            id = attached.session,
            process = host.describeProcess(process, host.workDirProvider()?.toString()),
            adapter = attached.adapter,
            note = attached.note,
            intervalMs = attached.intervalMs,
            capabilities = process.capabilities,
            startedAt = host.timeProvider(),
            resolver = host.frameResolver,
            scope = host.scope,
            exact = attached.exact,
        )
        // Registration comes before the return, so a caller never holds a session that the host
        // does not know about.
        host.registerSession(session)
        return session
    }
}
