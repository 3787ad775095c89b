/*
 * Holds one producer's registration details together with mutable runtime state. Producers keep
 * their insertion order, artifacts sit in a concurrent map, and messages go through an unbounded
 * channel whose sends never suspend. key() combines kind, root and name.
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
    val producers = LinkedHashMap<String, RecorderProducerResponse>()
    val artifacts = ConcurrentHashMap<Int, SourceSnapshot>()
    val channel = Channel<String>(Channel.UNLIMITED)
    var artifactBytes = 0L
    var suspended = false
    var armed = false
    var summary: String? = null
    fun key() = "$kind|$root|$name"
    fun isSingleProducer() = kind != "vite"
}
