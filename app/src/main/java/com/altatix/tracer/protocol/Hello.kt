/*
 * Bundles a protocol number, process id, OS string and adapter list as one immutable value.
 */
package com.altatix.tracer.protocol

data class Hello(
    val protocol: Int,
    val pid: Long,
    val os: String,
    val adapters: List<AdapterInfo>,
)
