/*
 * Immutable, value-compared record describing an adapter; unavailable stays null unless given.
 */
package com.altatix.tracer.protocol

data class AdapterInfo(val id: String, val runtime: String, val capabilities: List<String>, val unavailable: String? = null)
