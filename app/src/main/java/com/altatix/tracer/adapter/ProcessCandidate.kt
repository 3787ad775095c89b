/*
 * Describes an attachable process and derives its executable name from the command path.
 */
package com.altatix.tracer.adapter

import java.nio.file.Path

/** A process that can be attached to. */
data class ProcessCandidate(
    val pid: Long,
    val startedAt: Long,
    val command: String,
    val args: String,
    val jvmDisplayName: String? = null,
) {
  /**
   * Last path segment, e.g. "/usr/bin/java" gives "java"; an invalid path or one without a file
   * name gives "".
   */
  val executable: String
    get() = runCatching { Path.of(command).fileName?.toString() }.getOrNull().orEmpty()
}
