/*
 * Runs the block and settles the deferred with its result, or with any thrown error, cancellation
 * included, since Throwable is caught.
 */
package app.recorder

import kotlinx.coroutines.CompletableDeferred

internal class DeferredCompleter<T>(
    private val deferred: CompletableDeferred<T>,
    private val block: suspend () -> T,
) {
    suspend fun run() {
        try {
            deferred.complete(block())
        } catch (e: Throwable) {
            deferred.completeExceptionally(e)
        }
    }
}
