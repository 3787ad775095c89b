package com.altatix.notification

/** Where a notification leads in the app: a view and its parameters. */
data class Link(val view: String, val params: Map<String, String> = emptyMap())
