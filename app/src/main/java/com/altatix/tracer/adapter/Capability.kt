package com.altatix.tracer.adapter

/** What an adapter can do. */
enum class Capability {
  /** Provide periodic stack samples. */
  SAMPLE_STACKS,

  /** Attach source lines to stacks. */
  SOURCE_LINES,

  /** Attach per-line execution counts. */
  EXECUTION_COUNTS,

  /** Fire line-execution events. */
  LINE_EVENTS,

  /** Capture expression values. */
  VALUES,

  /** Trace an already-running process. */
  ATTACH_RUNNING,

  /** Launch and trace a program. */
  LAUNCH,

  /** Start tracing. */
  START,
}
