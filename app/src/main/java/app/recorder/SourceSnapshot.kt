/*
 * Parses one source record from a batch's JSON into bounded fields and estimates its memory cost.
 * parse returns null for the whole record when the source id is missing, non-integral or negative,
 * or when the probes array is malformed. Other fields are truncated or given defaults instead.
 */
package app.recorder

import com.altatix.client.response.RecordedBoundaryResponse
import com.altatix.client.response.RecordedFunctionResponse
import tools.jackson.databind.JsonNode

/**
 * Validated source facts parsed from a batch, with the optional raw text until it is cleared.
 */
class SourceSnapshot(
  val sourceId: Int,
  val key: String,
  val path: String?,
  val className: String?,
  val hash: String?,
  val language: String,
  probes: IntArray,
  functions: List<RecordedFunctionResponse>,
  unsupported: List<RecordedBoundaryResponse>,
  text: String?,
) {
  val probes: IntArray = probes
  val functions: List<RecordedFunctionResponse> = functions
  val unsupported: List<RecordedBoundaryResponse> = unsupported
  var text: String? = text

  /** Drops the held text, keeping the validated facts. */
  fun clearText() {
    text = null
  }

  /**
   * Example: 8 probes, 100 text chars and one function named "main" give 200 + 32 + 200 + 48 =
   * 480.
   */
  fun estimateSize(): Long =
    200L + probes.size * 4L +
      (text?.length ?: 0) * 2L +
      functions.sumOf { (40 + it.name.length * 2).toLong() }

  companion object {
    fun parse(json: JsonNode): SourceSnapshot? {
      val id = json.path("source")
      if (!id.isIntegralNumber || id.asInt() < 0) return null
      val probesNode = json.path("probes")
      // Probes must form an array whose length is a multiple of 4 and at most 400,000. A missing
      // node is not an array, so the record is rejected.
      if (!probesNode.isArray || probesNode.size() % 4 != 0 || probesNode.size() > 400_000) return null
      val probes = IntArray(probesNode.size()) { index ->
        val item = probesNode.get(index)
        // IntArray's initializer is inline, so this return exits parse and one non-integral probe
        // rejects the whole record.
        if (!item.isIntegralNumber) return null
        item.asInt()
      }
      val textValue = json.path("text")
      // Text longer than 524,288 chars is dropped to null, not truncated like the other strings.
      val text =
        textValue.takeIf { it.isString }
          ?.asString()
          ?.takeIf { it.length <= 512 * 1024 }
      return SourceSnapshot(
        sourceId = id.asInt(),
        key = json.path("key").asString("").take(200),
        path = json.path("path").takeIf { it.isString }?.asString()?.take(2_000),
        className = json.path("class").takeIf { it.isString }?.asString()?.take(500),
        hash = json.path("hash").takeIf { it.isString }?.asString()?.take(128)?.lowercase(),
        language = json.path("language").asString("").take(24),
        probes = probes,
        functions = json.path("functions").take(50_000).map {
          RecordedFunctionResponse(
            it.path("name").asString("").take(300),
            it.path("line").asInt(0),
            it.path("endLine").asInt(0),
          )
        },
        unsupported = json.path("unsupported").take(2_000).map {
          RecordedBoundaryResponse(
            it.path("line").asInt(0),
            it.path("reason").asString("").take(200),
          )
        },
        text = text,
      )
    }
  }
}
