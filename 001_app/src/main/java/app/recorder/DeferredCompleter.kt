/*
 * Runs the block and settles the deferred with its result, or with any thrown error, cancellation
 * included, since Throwable is caught.
 */
package app.recorder

import kotlinx.coroutines.CompletableDeferred

internal class DeferredCompleter(
    private val deferred: CompletableDeferred<Any?>,
    private val block: suspend () -> Any?,
) {
    suspend fun runSuspend() {
        try {
            deferred.complete(block())
        } catch (e: Throwable) {
            deferred.completeExceptionally(e)
        }
    }
}
