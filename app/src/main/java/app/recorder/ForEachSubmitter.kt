/*
 * Sends each line of the producer's channel in order; a failing send is swallowed so the
 * remaining lines still go out.
 */
package app.recorder

internal class ForEachSubmitter(
    private val manager: RecordingManager,
    private val producer: ProducerState,
) {
    suspend fun sendAll() {
        for (line in producer.channel) {
            runCatching {
                manager.store.send(producer.connectionId, line)
            }
        }
    }
}
