package com.altatix.tracer.recording

/**
 * Collector address paired with its token.
 */
internal data class CollectorEndpoint(
    val address: String,
    val token: String,
)
