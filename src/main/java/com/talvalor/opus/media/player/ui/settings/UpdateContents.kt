/*
 * A callable object whose every invocation runs updateContents on the given view model.
 */
package com.talvalor.opus.media.player.ui.settings

internal class UpdateContents(private val receiver: SettingsViewModel) :
    () -> Unit by { receiver.updateContents() }
