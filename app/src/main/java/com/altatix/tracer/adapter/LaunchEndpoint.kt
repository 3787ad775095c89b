package com.altatix.tracer.adapter

/** A launched process's endpoint: address to connect to + its token. */
data class LaunchEndpoint(val address: String, val token: String)
