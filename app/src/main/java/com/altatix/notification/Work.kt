package com.altatix.notification

/** A piece of long-running work the app shows while it runs: what it is, the folder it is for and where it leads. */
data class Work(val id: String, val title: String, val path: String?, val link: Link)
