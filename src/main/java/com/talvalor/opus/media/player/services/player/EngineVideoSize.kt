/*
 * Holds video width, height and a frame rate that may be unknown (null).
 */
package com.talvalor.opus.media.player.services.player

data class EngineVideoSize(val width: Int, val height: Int, val frameRate: Double?)
