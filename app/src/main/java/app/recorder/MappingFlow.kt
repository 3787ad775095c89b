/*
 * Presents a flow of log pages as a flow of read results; every collection re-collects the source,
 * encoding pages as they arrive.
 */
package app.recorder

import com.altatix.eventlog.LogPage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class MappingFlow(
    private val flow: Flow<LogPage<ByteChunk>>,
    private val encoder: EventJsonEncoder,
) : Flow<ReadResult> {
    override suspend fun collect(collector: FlowCollector<ReadResult>) {
        flow.collect(MappingCollector(collector, encoder))
    }
}
