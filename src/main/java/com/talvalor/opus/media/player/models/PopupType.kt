/*
 * Popup kinds, each with a rawValue string equal to its constant name.
 */
package com.talvalor.opus.media.player.models

enum class PopupType(val rawValue: String) {
    SUCCESS("SUCCESS"),
    INFO("INFO"),
    NOTIFICATION("NOTIFICATION")
}
