package com.altatix.client.response

/** A line the recorder could not follow, and why. */
data class RecordedBoundaryResponse(val line: Int, val reason: String)
