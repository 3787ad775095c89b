/*
 * Describes one stack frame; only the function name is required, and native defaults to false.
 */
package com.altatix.tracer.protocol

data class Frame(
    val function: String,
    val owner: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val native: Boolean = false,
)
