package com.altatix.tracer.recording

/**
 * Collector address paired with its token.
 */
data class CollectorEndpoint(
    val address: String,
    val token: String,
)
