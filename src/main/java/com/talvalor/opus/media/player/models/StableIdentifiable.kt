/*
 * Gives a model an id that prefers its stable identifier and otherwise uses the generated one.
 */
package com.talvalor.opus.media.player.models

interface StableIdentifiable {
    val stableIdentifier: String?
    val generatedIdentifier: String

    val id: String
        get() = stableIdentifier ?: generatedIdentifier
}
