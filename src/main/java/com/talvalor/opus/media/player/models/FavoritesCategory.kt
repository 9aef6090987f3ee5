/*
 * Serializable favorites category whose identity comes from its name, not from its randomly
 * generated identifier.
 */
package com.talvalor.opus.media.player.models

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class FavoritesCategory(
    val name: String? = null,
    val streams: FavoriteStreams? = null,
    val order: Int? = null,
) : StableIdentifiable {
    /**
     * Not serialized, so every constructed, decoded or copied instance gets a fresh UUID.
     */
    @Transient
    override val generatedIdentifier: String = UUID.randomUUID().toString()

    /**
     * Null when name is null.
     */
    override val stableIdentifier: String?
        get() = name
}
