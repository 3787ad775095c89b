/*
 * Callbacks for typed, versioned JSON events, status changes and plain messages.
 */
package app.recorder;

import tools.jackson.databind.JsonNode;

public interface TraceEventListener {
    void onEvent(String type, int version, JsonNode payload);

    void onStatus(String state, String message);

    void onMessage(String message);
}
