/*
 * Passes each received text to the host's stopAll as its description.
 */
package app.recorder

internal class ForwardText(private val host: TracerHost) : (String) -> Unit {
    override fun invoke(desc: String) = host.stopAll(desc)
}
