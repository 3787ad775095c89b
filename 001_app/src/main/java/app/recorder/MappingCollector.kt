/*
 * Casts each emitted value to a log page, encodes it and forwards the result downstream; a
 * non-page value throws ClassCastException.
 */
package app.recorder

import com.altatix.eventlog.LogPage

import kotlinx.coroutines.flow.FlowCollector

internal class MappingCollector<T>(
    private val collector: FlowCollector<ReadResult>,
    private val encoder: EventJsonEncoder,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val page = value as LogPage<ByteChunk>
        collector.emit(encoder.encode(page))
    }
}
