/*
 * Encodes each emitted log page and forwards the result downstream.
 */
package app.recorder

import com.altatix.eventlog.LogPage

import kotlinx.coroutines.flow.FlowCollector

internal class MappingCollector(
    private val collector: FlowCollector<ReadResult>,
    private val encoder: EventJsonEncoder,
) : FlowCollector<LogPage<ByteChunk>> {
    override suspend fun emit(value: LogPage<ByteChunk>) {
        collector.emit(encoder.encode(value))
    }
}
