package app.recorder

import com.altatix.notification.Work

/** Follows the app's long-running work, an attach or a recording, from its start to its outcome. */
class ExecutionTracer private constructor() {
    fun begin(work: Work): WorkHandle = WorkHandle(work)

    companion object {
        fun create(): ExecutionTracer = ExecutionTracer()
    }
}

/** One piece of work begun; the first outcome it is given is the one it keeps. */
class WorkHandle(val work: Work?) {
    @Volatile
    var outcome: String? = null
        private set

    fun complete(message: String) = end(message)

    fun fail(reason: String) = end("Failed: $reason")

    fun close() = end("Closed.")

    @Synchronized
    private fun end(text: String) {
        if (outcome == null) outcome = text
    }

    companion object {
        /** A handle that belongs to no work the app shows. */
        fun detached(): WorkHandle = WorkHandle(null)
    }
}

/** Turns an error into the short reason a failed piece of work shows. */
object ErrorReporter {
    fun report(error: Throwable): String = error.message?.takeIf { it.isNotBlank() } ?: error::class.java.simpleName
}
