package com.altatix.client.response

/** A connected recorder program that can be recorded. */
data class RecorderTargetResponse(
    val id: String,
    val kind: String,
    val version: String,
    val root: String,
    val urls: List<String>,
    val connectedAt: Long,
    val name: String,
    val runtime: String,
    val capabilities: List<String>,
    val note: String?,
    val isInWorkspace: Boolean,
    val isActive: Boolean,
    val pid: Long,
    val producers: List<RecorderProducerResponse>,
    val activeRecordingId: String?,
)
