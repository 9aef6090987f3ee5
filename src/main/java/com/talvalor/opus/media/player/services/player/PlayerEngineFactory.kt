/*
 * Builds a PlayerEngine for an EngineKind; usable as a lambda.
 */
package com.talvalor.opus.media.player.services.player

fun interface PlayerEngineFactory {
    fun create(kind: EngineKind): PlayerEngine
}
