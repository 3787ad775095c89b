/*
 * Declares a coroutine client that fetches a collector endpoint, reports status, writes and
 * archives trace segments, and registers listeners.
 */
package app.recorder;

import com.altatix.tracer.recording.CollectorEndpoint;

import java.nio.file.Path;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface TraceTransferClient {
    Object fetchEndpoint(Continuation<? super CollectorEndpoint> continuation);

    Object sendStatus(String status, String message, Continuation<? super Unit> continuation);

    Object writeChunk(long length, long offset, Path path, String testCaseId, Continuation<? super Unit> continuation);

    /**
     * Length and offset are boxed, so either may be null.
     */
    Object archiveSegment(String testCaseId, Path path, String transport, Long length, Long offset, Continuation<? super Long> continuation);

    void addListener(TraceEventListener traceEventListener);
}
