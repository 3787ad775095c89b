/*
 * Returns the first producer in the manager's endpoints that is not done, has kind "browser" and
 * lists the URL, or null when none matches.
 */
package app.recorder

internal class FindBrowserSession(
    private val manager: RecordingManager,
    private val url: String,
) {
    suspend fun find(): ProducerState? {
        for (producer in manager.connections.values) {
            if (!producer.suspended && producer.kind == "browser" && url in producer.urls) {
                return producer
            }
        }
        return null
    }
}
