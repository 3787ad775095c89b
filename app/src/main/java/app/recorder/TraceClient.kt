/*
 * Declares the suspend operations a tracer client offers: listing processes, fetching a session by
 * time range, id, class key, name or token, and deleting, listing or attaching sessions. It
 * extends AutoCloseable, so holders release it with close.
 */
package app.recorder

import com.altatix.client.response.TraceSessionResponse
import com.altatix.client.response.TracerProcessesResponse

interface TraceClient : AutoCloseable {
  suspend fun fetchProcesses(): TracerProcessesResponse

  suspend fun fetchSessionRange(
    startedAt: Long,
    endedAt: Long,
    maxSamples: Int? = null,
    headOnly: Boolean = false,
  ): TraceSessionResponse

  suspend fun fetchSessionById(
    sessionId: String,
    maxSamples: Int? = null,
  ): TraceSessionResponse

  suspend fun fetchSessionByKey(
    classKey: String,
    pid: String?,
    maxSamples: Int?,
    headOnly: Boolean,
  ): TraceSessionResponse

  suspend fun findSessionByName(sessionName: String): TraceSessionResponse

  suspend fun fetchSessionByToken(
    token: String,
  ): TraceSessionResponse

  suspend fun deleteSession(sessionId: String)

  suspend fun listSessions(): List<TraceSessionResponse>

  suspend fun attachSession(
    classKey: String,
    sessionName: String,
  ): TraceSessionResponse

  /**
   * This empty companion lets extension functions be declared on TraceClient.Companion.
   */
  companion object
}
