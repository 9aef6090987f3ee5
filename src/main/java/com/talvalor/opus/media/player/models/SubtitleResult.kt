/*
 * Models a serializable subtitle track whose stable identity is its url, while each instance also
 * gets a random identifier.
 */
package com.talvalor.opus.media.player.models

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class SubtitleResult(
    val url: String? = null,
    val lang: String? = null,
    val name: String? = null
): StableIdentifiable {
    /**
     * Skipped by serialization and left out of data-class equality, so decoding or copy() always
     * yields a fresh random value.
     */
    @Transient
    override val generatedIdentifier = UUID.randomUUID().toString()

    /**
     * Null whenever url is null.
     */
    override val stableIdentifier: String?
        get() = url
}
