/*
 * Per-lane counters kept between batches: next sequence, events appended, events lost.
 */
package app.recorder

class SessionState(
    val connection: String,
    val producer: String,
    val generation: Int,
    val lane: Long
) {
    var laneName: String? = null
    var next = 0L
    var events = 0L
    var lost = 0L
}
