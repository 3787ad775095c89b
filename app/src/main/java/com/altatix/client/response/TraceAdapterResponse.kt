/*
 * A tracer adapter: its runtime, capabilities and any unavailable reason.
 */
package com.altatix.client.response

data class TraceAdapterResponse(val id: String, val runtime: String, val capabilities: List<String>, val unavailable: String?)
