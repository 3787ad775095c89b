/*
 * Runtime error carrying an integer code alongside a non-null message.
 */
package app.recorder

class TraceException(
  val code: Int,
  override val message: String,
) : RuntimeException(message)
