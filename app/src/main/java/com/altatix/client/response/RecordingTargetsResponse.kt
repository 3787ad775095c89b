package com.altatix.client.response

/** The connected programs, the launch command of each runtime ([archived]) and the project's packages ([pending]). */
data class RecordingTargetsResponse(
    val targets: List<RecorderTargetResponse>,
    val archived: List<RecorderLaunchResponse>,
    val pending: List<String>,
)
