package com.altatix.tracer.adapter.node

import java.net.URI

/**
 * Inspector [host] and [port] together with its [webSocket] URI.
 */
internal data class InspectorEndpoint(val host: String, val port: Int, val webSocket: URI)
