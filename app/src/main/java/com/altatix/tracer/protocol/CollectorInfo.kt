/*
 * Immutable address and token pair, compared and copied by value as a data class.
 */
package com.altatix.tracer.protocol

data class CollectorInfo(val address: String, val token: String)
