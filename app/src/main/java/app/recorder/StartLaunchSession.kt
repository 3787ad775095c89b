/*
 * Builds and registers a TraceSession for a newly launched process and uses the process response
 * as given. Unlike the attach path, it keeps the launch settings with the session as a
 * TraceLaunchResponse: adapter, runtime, env, shell and note.
 */
package app.recorder

import com.altatix.client.response.TraceLaunchResponse
import com.altatix.client.response.TracedProcessResponse
import com.altatix.tracer.host.TraceSession
import com.altatix.tracer.protocol.AdapterInfo
import com.altatix.tracer.protocol.Launch
import kotlinx.coroutines.CoroutineScope

internal class StartLaunchSession(
    private val launch: Launch,
    private val process: TracedProcessResponse,
    private val adapterInfo: AdapterInfo?,
    private val host: TracerHost,
) : suspend (CoroutineScope) -> TraceSession {
    override suspend fun invoke(scope: CoroutineScope): TraceSession {
        // Without AdapterInfo, the session starts with an empty capability list instead of
        // failing.
        val session = TraceSession(
            id = launch.session,
            process = process,
            adapter = launch.adapter,
            note = launch.note,
            intervalMs = launch.intervalMs,
            capabilities = adapterInfo?.capabilities ?: emptyList(),
            startedAt = host.timeProvider(),
            resolver = host.frameResolver,
            scope = host.scope,
            launch = TraceLaunchResponse(
                adapter = launch.adapter,
                runtime = launch.runtime,
                env = launch.env,
                shell = launch.shell,
                note = launch.note,
            ),
        )
        // The session is registered with the host before it is returned to the caller.
        host.registerSession(session)
        return session
    }
}
