package app.recorder

/** One chunk: its raw bytes and how many records it holds. */
class ByteChunk(val data: ByteArray, val records: Int)
