package com.altatix.projectmodel

import java.nio.file.Files
import java.nio.file.Path

/** The files that make a folder the root of a project. */
object ProjectMarkers {
    private val markers = listOf(
        "pom.xml", "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts",
        "package.json", "go.mod", "Cargo.toml", "pyproject.toml", "setup.py", ".git",
    )

    /** The nearest folder at or above [path] that holds a marker; home itself and what lies above it are not searched. */
    fun findRoot(path: Path, home: Path): Path? {
        val stop = home.toAbsolutePath().normalize()
        var dir: Path? = path.toAbsolutePath().normalize().let { if (Files.isDirectory(it)) it else it.parent }
        while (dir != null && dir != stop && dir.parent != null) {
            if (markers.any { Files.exists(dir!!.resolve(it)) }) return dir
            dir = dir.parent
        }
        return null
    }
}
