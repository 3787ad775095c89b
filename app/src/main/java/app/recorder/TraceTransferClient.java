/*
 * Declares a coroutine client that fetches a collector endpoint, sends a line to a recorder, loads
 * the agent into a JVM, opens a URL in a browser, and registers listeners.
 */
package app.recorder;

import com.altatix.tracer.recording.CollectorEndpoint;

import java.nio.file.Path;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface TraceTransferClient {
    Object fetchEndpoint(Continuation<? super CollectorEndpoint> continuation);

    Object send(String connection, String line, Continuation<? super Unit> continuation);

    Object instrument(long pid, long startedAt, Path agent, String options, Continuation<? super Unit> continuation);

    /**
     * pid and startedAt are boxed, so either may be null.
     */
    Object openWeb(String url, Path script, String root, Long pid, Long startedAt, Continuation<? super Long> continuation);

    void addListener(TraceEventListener listener);
}
