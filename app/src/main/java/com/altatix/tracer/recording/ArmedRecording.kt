package com.altatix.tracer.recording

import com.altatix.client.response.RecordingResponse

/**
 * Recording together with the environment and per-agent launch settings it was armed with.
 */
data class ArmedRecording(
    val recording: RecordingResponse,
    val env: Map<String, String?>,
    val agent: String?,
    val include: List<String>,
    val nodeImport: String?,
    val pythonPath: String?,
    val goTool: List<String>,
    val lldbDriver: String?,
    val viteLaunch: String? = null,
)
