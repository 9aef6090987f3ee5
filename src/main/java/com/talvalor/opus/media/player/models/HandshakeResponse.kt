/*
 * Models the server's handshake reply as one kotlinx-serializable data class, with nested types
 * for the account, forced updates, limits, tips and subtitle options.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

/**
 * Only done has no default, so decoding throws when that key is absent; any other missing key
 * leaves its property null.
 */
@Serializable
data class HandshakeResponse(
    val done: Boolean,
    val deleted: Boolean? = null,
    val token: String? = null,
    val account: Account? = null,
    val playerPackage: String? = null,
    val defaultPackage: String? = null,
    val force: ForceUpdate? = null,
    val whatsNew: Map<String, WhatsNewEntry>? = null,
    val region: List<String>? = null,
    val limit: LimitConfig? = null,
    val playlistUpdateFrequency: List<PlaylistUpdateFreq>? = null,
    val tips: Tips? = null,
    val subtitleLanguages: List<LanguageOption>? = null,
    val subtitleSizes: List<SubtitleSize>? = null,
    val showDeviceUpgrade: Boolean? = null,
)
