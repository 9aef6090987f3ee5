/*
 * Names the two settings pages a SettingsDetail destination can open.
 */
package com.talvalor.opus.media.player.ui.navigation

enum class SettingsRoute { PLAYER_SETTINGS, SUPPORT_CENTER }
