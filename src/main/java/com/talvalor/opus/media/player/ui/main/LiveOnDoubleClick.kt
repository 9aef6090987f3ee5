/*
 * Empty double-click callback that the live host installs when it disposes.
 */
package com.talvalor.opus.media.player.ui.main

internal object LiveOnDoubleClick : () -> Unit {
    override fun invoke() {}
}
