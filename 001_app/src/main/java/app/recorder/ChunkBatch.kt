/*
 * Groups chunks with their counters, and every field defaults to empty or zero.
 */
package app.recorder

/** A batch of chunks with its counts, offsets and an optional cursor token. */
class ChunkBatch(
    val chunks: List<ByteChunk> = emptyList(),
    val firstSeq: Long = 0,
    val recordCount: Long = 0,
    val byteCount: Long = 0,
    val startOffset: Long = 0,
    val endOffset: Long = 0,
    val capacity: Long = 0,
    private val truncated: Boolean = false,
    val cursorToken: String? = null,
) {
    /**
     * Exposes the private truncated flag read-only.
     */
    val isTruncated: Boolean get() = truncated
}
