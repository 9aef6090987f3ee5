/*
 * A two-value enum: no authorization, or a password already verified.
 */
package com.talvalor.opus.media.player.stores.content

enum class PlaylistOpenAuthorization { NONE, VERIFIED_PASSWORD }
