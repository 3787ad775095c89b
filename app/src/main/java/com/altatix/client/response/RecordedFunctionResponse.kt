/*
 * A recorded function's name with the lines where it starts and ends.
 */
package com.altatix.client.response

data class RecordedFunctionResponse(val name: String, val line: Int, val endLine: Int)
