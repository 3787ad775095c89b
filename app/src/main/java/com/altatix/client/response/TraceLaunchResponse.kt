package com.altatix.client.response

/** What to put before one's own command so the tracer follows the program it starts. */
data class TraceLaunchResponse(
    val adapter: String,
    val runtime: String,
    val env: Map<String, String>,
    val shell: String,
    val note: String,
)
