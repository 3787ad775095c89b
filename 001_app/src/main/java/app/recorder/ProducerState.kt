/*
 * Holds one producer's registration details together with mutable runtime state. Responses keep
 * their insertion order, handlers sit in a concurrent map, and messages go through an unbounded
 * channel whose sends never suspend. key() combines producer, version and host.
 */
package app.recorder

import com.altatix.client.response.RecorderProducerResponse
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.ConcurrentHashMap

class ProducerState(
    val connection: String,
    val producer: String,
    val host: String,
    val version: String,
    val tags: List<String>,
    val timestamp: Long,
    val label: String,
    val region: String,
    val channels: List<String>,
    val endpoint: String?,
    val timeoutMs: Long,
    val protocol: String?
) {
    val responses = LinkedHashMap<String, RecorderProducerResponse>()
    val handlers = ConcurrentHashMap<Int, SourceSnapshot>()
    val messages = Channel<String>(Channel.UNLIMITED)
    var cursor = 0L
    var active = false
    var status: String? = null
    fun key() = "$producer|$version|$host"
    fun isNotVite() = producer != "vite"
}
