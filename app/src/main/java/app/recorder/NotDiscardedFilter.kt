/*
 * Accepts a recording response unless its state is exactly "discarded", compared case-sensitively.
 */
package app.recorder

import com.altatix.client.response.RecordingResponse

private class NotDiscardedFilter {
    suspend fun accepts(response: RecordingResponse): Boolean =
        response.state != "discarded"
}
