package com.talvalor.opus.media.player.services.player

/** Normalized representation of a native audio/subtitle track. */
data class EngineTrack(
    val id: String,
    val name: String,
    val language: String?
)
