/*
 * Stops the session with the "incomplete" outcome only when its state is "stopping"; otherwise
 * does nothing.
 */
package app.recorder

private class MarkIncompleteIfStopping(
    private val manager: RecordingManager,
    private val session: RecordingSession,
) {
    suspend fun run() {
        if (session.state == "stopping") {
            manager.stopRecording(session, "incomplete")
        }
    }
}
