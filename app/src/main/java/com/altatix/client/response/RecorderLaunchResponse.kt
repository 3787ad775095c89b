package com.altatix.client.response

/** How to start a program of one runtime with its recorder; [unavailable] says why there is no command. */
data class RecorderLaunchResponse(
    val runtime: String,
    val label: String,
    val command: String,
    val env: Map<String, String>?,
    val description: String?,
    val alternative: String?,
    val unavailable: String? = null,
    val supported: Boolean = unavailable == null,
    val altLabel: String? = null,
    val altCommand: String? = null,
    val altDescription: String? = null,
)
