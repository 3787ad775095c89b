/*
 * Decides which event kinds validateEvents accepts from recorders.
 */
package app.recorder

object EventKinds {
    // Kinds a recorder may send: 1 to 6, 8 and 9.
    fun isRecordedKind(kind: Int): Boolean = kind in 1..6 || kind == 8 || kind == 9
}
