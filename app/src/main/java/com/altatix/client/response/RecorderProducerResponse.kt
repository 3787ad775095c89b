package com.altatix.client.response

/** One producer of a recorder connection (a browser tab of a dev server, or the program itself). */
data class RecorderProducerResponse(
    val id: String,
    val generation: Int,
    val title: String,
    val url: String,
    val connected: Boolean,
    val active: Boolean,
    val joinedAt: Long,
)
