/*
 * Serializable offer description whose text serves as its stable identifier.
 */
package com.talvalor.opus.media.player.models

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class SpecialOfferDescription(
    val text: String? = null,
    val icon: String? = null
) : StableIdentifiable {
    /**
     * Not serialized, so every new instance, including decoded ones, gets a fresh random UUID.
     */
    @Transient
    override val generatedIdentifier: String = UUID.randomUUID().toString()
    
    override val stableIdentifier: String? get() = text
}
