package app.recorder

/** One chunk: its raw bytes and its index. */
class ByteChunk(val data: ByteArray, val index: Int)
