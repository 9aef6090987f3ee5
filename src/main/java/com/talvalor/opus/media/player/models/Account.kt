/*
 * Models a serializable account with its devices and playlists, and decides whether a possibly
 * null account counts as paired with a device.
 */
package com.talvalor.opus.media.player.models

import kotlinx.serialization.Serializable

@Serializable
data class Account (
    val masterId: String,
    val email: String,
    val legal: Boolean,
    val country: String? = null,
    val language: String? = null,
    val devices: List<Device>,
    val playlists: List<Playlist>,
    val verification: Verification,
    val options: AccountOptions,
    val counts: AccountCounts? = null,
    val access: AccountAccess? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
) {
    /**
     * Has no backing field, so kotlinx.serialization leaves it out of the encoded form.
     */
    val id: String get() = masterId
}

fun Account?.isPaired(deviceId: String): Boolean {
    if (this == null) return false

    // A non-blank email counts as paired whatever deviceId is passed.
    if (email.isNotBlank()) {
        return true
    }

    if (deviceId.isBlank()) return false

    // A device matches only if its id is equal and linkedAt is neither null nor blank.
    return devices.any { device -> device.deviceId == deviceId && !device.linkedAt.isNullOrBlank() }
}
