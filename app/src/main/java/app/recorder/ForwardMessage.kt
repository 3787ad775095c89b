/*
 * Passes each incoming Message to the host's handleMessage.
 */
package app.recorder

import com.altatix.tracer.protocol.Message

internal class ForwardMessage(private val host: TracerHost) : (Message) -> Unit {
    override fun invoke(message: Message) = host.handleMessage(message)
}
