/*
 * Wraps the user_info JSON object; if that key is absent, userInfo stays null.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XtreamUserResponse(
    @SerialName("user_info")
    val userInfo: XtreamUserInfo? = null,
)
