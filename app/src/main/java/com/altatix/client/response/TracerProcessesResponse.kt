/*
 * Listed processes, the tracer's adapters, and the operating system string.
 */
package com.altatix.client.response

data class TracerProcessesResponse(
    val processes: List<TracedProcessResponse>,
    val adapters: List<TraceAdapterResponse>,
    val os: String,
)
