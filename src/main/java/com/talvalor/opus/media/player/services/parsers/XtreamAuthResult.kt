/*
 * Carries an Xtream login outcome: a status flag, optional message and optional user.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.models.XtreamUserResponse

data class XtreamAuthResult(
    val status: Boolean,
    val message: String?,
    val user: XtreamUserResponse?,
)
