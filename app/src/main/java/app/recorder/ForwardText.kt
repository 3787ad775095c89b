/*
 * Passes each received text to the host's stopAll as the reason.
 */
package app.recorder

internal class ForwardText(private val host: TracerHost) : (String) -> Unit {
    override fun invoke(reason: String) = host.stopAll(reason)
}
