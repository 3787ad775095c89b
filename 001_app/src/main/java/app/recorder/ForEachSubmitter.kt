/*
 * Sends each segment of the producer session in order; a failing send is swallowed so the
 * remaining segments still go out.
 */
package app.recorder

import kotlinx.coroutines.CoroutineScope

internal class ForEachSubmitter(
    private val manager: RecordingManager,
    private val session: ProducerState,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        for (segment in session.channel) {
            runCatching {
                manager.store.send(session.connectionId, segment)
            }
        }
    }
}
