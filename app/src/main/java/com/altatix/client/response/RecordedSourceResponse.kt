package com.altatix.client.response

/** A source a recorder described, its path in the project and whether the file's hash matches. */
data class RecordedSourceResponse(
    val requestId: String,
    val sourceId: Int,
    val key: String,
    val sourcePath: String? = null,
    val className: String? = null,
    val resolvedPath: String? = null,
    val pathMatch: String = "none",
    val hashStatus: String,
    val language: String = "",
    val probes: List<Int> = emptyList(),
    val functions: List<RecordedFunctionResponse> = emptyList(),
    val unsupported: List<RecordedBoundaryResponse> = emptyList(),
    val text: String? = null,
    val hasText: Boolean = false,
)
