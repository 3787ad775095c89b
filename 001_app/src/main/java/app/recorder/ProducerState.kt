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
    val connectionId: String,
    val kind: String,
    val name: String,
    val root: String,
    val urls: List<String>,
    val pid: Long,
    val runtime: String,
    val version: String,
    val capabilities: List<String>,
    val note: String?,
    val connectedAt: Long,
    val tag: String?
) {
    val responses = LinkedHashMap<String, RecorderProducerResponse>()
    val handlers = ConcurrentHashMap<Int, SourceSnapshot>()
    val messages = Channel<String>(Channel.UNLIMITED)
    var artifactBytes = 0L
    var suspended = false
    var armed = false
    var status: String? = null
    fun key() = "$kind|$root|$name"
    fun isNotVite() = kind != "vite"
}
