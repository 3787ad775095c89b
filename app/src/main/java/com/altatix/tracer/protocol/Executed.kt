/*
 * Record of counts and line numbers for one function; slot defaults to zero and detailed to true.
 */
package com.altatix.tracer.protocol

data class Executed(val function: String, val file: String?, val line: Int?, val calls: Long, val lines: List<Int>, val slot: Int = 0, val detailed: Boolean = true)
