/*
 * A callable object whose every invocation runs changePlaylist on the given view model.
 */
package com.talvalor.opus.media.player.ui.settings

internal class ChangePlaylist(private val receiver: SettingsViewModel) : () -> Unit by { receiver.changePlaylist() }
