/*
 * Stores a new, uncompleted deferred in the manager's waiters under the key and returns it for the
 * caller to await.
 */
package app.recorder

import kotlinx.coroutines.CompletableDeferred

internal class DeferredRegistrar(
    private val manager: RecordingManager,
    private val key: Long,
) {
    suspend fun register(): CompletableDeferred<ProducerState> {
        val deferred = CompletableDeferred<ProducerState>()
        manager.pendingResults[key] = deferred
        return deferred
    }
}
