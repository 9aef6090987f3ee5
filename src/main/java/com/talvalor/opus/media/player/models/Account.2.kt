package com.talvalor.opus.media.player.models

fun Account?.isPaired(deviceId: String): Boolean {
    if (this == null) return false

    // A non-blank email counts as paired, whatever the device.
    if (email.isNotBlank()) {
        return true
    }

    // A blank id never matches a device.
    if (deviceId.isBlank()) return false

    return devices.any { device -> device.deviceId == deviceId && !device.linkedAt.isNullOrBlank() }
}
