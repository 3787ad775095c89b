/*
 * Groups chunks with their counters, and every field defaults to empty or zero.
 */
package app.recorder

/**
 * One parsed batch: its chunks, events appended and skipped, events lost per reason, the final
 * flag and any rejection.
 */
class ChunkBatch(
    val chunks: List<ByteChunk> = emptyList(),
    val appended: Long = 0,
    val skipped: Long = 0,
    val overflow: Long = 0,
    val collector: Long = 0,
    val unreported: Long = 0,
    val lanes: Long = 0,
    private val final: Boolean = false,
    val rejection: String? = null,
) {
    /**
     * Exposes the private final flag read-only.
     */
    val isEnd: Boolean get() = final
}
