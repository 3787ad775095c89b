/*
 * Callbacks for a recorder's line, a recorder gone, and the tracer gone.
 */
package app.recorder;

import tools.jackson.databind.JsonNode;

public interface TraceEventListener {
    void onEvent(String connectionId, int dropped, JsonNode payload);

    void onStatus(String connectionId, String reason);

    void onMessage(String reason);
}
