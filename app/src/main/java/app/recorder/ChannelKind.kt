/*
 * Resolves a kind string to its code with one exact, case-sensitive when.
 */
package app.recorder

/** Maps a channel `kind` string to its read-kind code; unknown kinds map to 3. */
internal object ChannelKind {
    fun codeOf(kind: String): Int = when (kind) {
        "overflow" -> 1
        "collector" -> 2
        "lanes" -> 4
        else -> 3
    }
}
