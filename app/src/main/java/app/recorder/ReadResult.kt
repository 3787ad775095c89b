/*
 * Holds one encoded page with its cursor range and status, and toString decodes the body as UTF-8
 * text.
 */
package app.recorder

/**
 * Encoded events body with the page's next cursor and end offset. [status] is the
 * page's record count plus one when a range is missing; [isOk] is true when it is zero.
 */
class ReadResult(
    val body: ByteArray,
    val fromSeq: Long,
    val toSeq: Long,
    val status: Int,
) {
    val isOk: Boolean get() = status == 0
    override fun toString(): String = String(body, Charsets.UTF_8)
}
