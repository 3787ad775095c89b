/*
 * Returns the first producer in the manager's endpoints that is not done, has kind "browser" and
 * holds the token, or null when none matches.
 */
package app.recorder

internal class FindBrowserSession(
    private val manager: RecordingManager,
    private val token: String,
) {
    suspend fun runSuspend(): ProducerState? {
        for (producer in manager.connections.values) {
            if (!producer.suspended && producer.kind == "browser" && token in producer.urls) {
                return producer
            }
        }
        return null
    }
}
