package com.altatix.tracer.adapter

/** Environment, shell and note for launching a target. */
data class LaunchPlan(val env: Map<String, String>, val shell: String, val note: String)
