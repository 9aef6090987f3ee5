package com.talvalor.opus.media.player.core

import java.io.File

/**
 * Per-user storage root: %APPDATA%/Opus, or Library/Application Support/Opus
 * under the user's home when APPDATA is not set. Created on first access.
 */
object AppPaths {
    val dataDir: File by lazy {
        // APPDATA is normally set only on Windows; elsewhere the home-relative fallback applies.
        val base = System.getenv("APPDATA")?.let(::File)
            ?: File(System.getProperty("user.home"), "Library/Application Support")
        // The directory is created on first access only; a failed mkdirs is not reported.
        File(base, "Opus").apply { mkdirs() }
    }
}
