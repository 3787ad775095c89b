/*
 * Builds the response for one recorded source. It resolves the snapshot's path through the frame
 * resolver, then hashes the resolved file under the current root and compares that digest with the
 * snapshot's hash. The root is read from rootProvider on every call. Both blocking steps run on
 * the IO dispatcher inside runInterruptible, so cancelling the caller can interrupt them.
 */
package app.recorder

import com.altatix.client.response.RecordedSourceResponse
import com.altatix.tracer.protocol.Frame
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class SourceResolver(
  private val rootProvider: () -> Path?,
  private val resolver: FrameResolver,
) {
  suspend fun buildResponse(
    requestId: String,
    source: SourceSnapshot,
    includeText: Boolean,
  ): RecordedSourceResponse {
    val (path, match) = runInterruptible(Dispatchers.IO) {
      resolveOnIo(this@SourceResolver, source)
    }
    val root = rootProvider()
    // A null path or root gives "missing", and no recorded hash gives "unverified". Otherwise the
    // digests are compared, and a file that is skipped or unreadable yields a null digest, which
    // counts as "mismatched".
    val status = when {
      path == null || root == null -> "missing"
      source.hash == null -> "unverified"
      else -> {
        if (digestFile(root.resolve(path)) == source.hash) {
          "verified"
        } else {
          "mismatched"
        }
      }
    }
    return RecordedSourceResponse(
      requestId = requestId,
      sourceId = source.sourceId,
      key = source.key,
      sourcePath = source.path,
      className = source.className,
      resolvedPath = path,
      pathMatch = match,
      hashStatus = status,
      language = source.language,
      probes = source.probes.asList(),
      functions = source.functions,
      unsupported = source.unsupported,
      text = if (includeText) source.text else null,
      hasText = source.text != null,
    )
  }

  private fun resolveFrame(source: SourceSnapshot): Pair<String?, String> {
    // With no path, nothing is resolved and buildResponse reports "missing".
    val path = source.path ?: return null to "none"
    // With a class name, only the last path segment is passed, so "src/a/B.kt" becomes "B.kt".
    // Without one, the whole path is passed.
    val frame = if (source.className != null) {
      Frame(function = "", owner = source.className, file = path.substringAfterLast('/'))
    } else {
      Frame(function = "", file = path)
    }
    val resolved = resolver.resolve(frame)
    return resolved.path to resolved.match
  }

  private suspend fun digestFile(path: Path): String? =
    runInterruptible(Dispatchers.IO) { computeSha256(path) }

  private companion object {
    private fun resolveOnIo(owner: SourceResolver, source: SourceSnapshot): Pair<String?, String> =
      owner.resolveFrame(source)

    // SHA-256 of a regular file of at most 8 MiB; null when skipped or unreadable.
    private fun computeSha256(path: Path): String? =
      runCatching {
        if (!Files.isRegularFile(path) || Files.size(path) > 8L * 1024 * 1024) {
          return@runCatching null
        }
        HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path)),
        )
      }.getOrNull()
  }
}
