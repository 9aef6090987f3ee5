/*
 * Enumerates the five launch screens; ordinals follow the order listed.
 */
package com.talvalor.opus.media.player.ui.navigation

enum class LaunchRoute { LANDING, QR_SYNC, DEVICE_LIMIT, LEGAL, PLAYLIST_SELECTION }
