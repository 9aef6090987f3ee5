/*
 * Carries account details decoded from JSON; each field is nullable with a null default, so a
 * missing key decodes to null instead of failing.
 */
package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.FlexibleIntSerializer
import com.talvalor.opus.media.player.models.serialization.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only status decodes as a plain string; the other four fields use the custom serializers named
 * beside them.
 */
@Serializable
data class XtreamUserInfo(
    @Serializable(with = FlexibleIntSerializer::class)
    val auth: Int? = null,
    val status: String? = null,
    @SerialName("max_connections")
    @Serializable(with = FlexibleStringSerializer::class)
    val maxConnections: String? = null,
    @SerialName("exp_date")
    @Serializable(with = FlexibleStringSerializer::class)
    val expDate: String? = null,
    @SerialName("active_cons")
    @Serializable(with = FlexibleStringSerializer::class)
    val activeCons: String? = null,
)
