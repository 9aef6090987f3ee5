/*
 * Lists the three top-level phases the app can be in.
 */
package com.talvalor.opus.media.player.ui.navigation

enum class AppState { BOOTSTRAP, LAUNCH, MAIN }
