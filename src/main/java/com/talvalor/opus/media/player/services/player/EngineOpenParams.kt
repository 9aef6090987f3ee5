package com.talvalor.opus.media.player.services.player

/** Parameters for opening a stream. */
data class EngineOpenParams(
    val url: String,
    val userAgent: String,
    val isLive: Boolean,
    val bufferMs: Int,
    /** Subtitle font size handed to the engine. */
    val subtitleFontSize: Double
)
