package com.altatix.tracer.adapter

import app.recorder.ScopedHandle

/** The source to collect from and the process it attached. */
data class Started(val source: ScopedHandle, val process: ProcessCandidate)
