/*
 * Empty double-click callback that the on-demand host installs when it disposes.
 */
package com.talvalor.opus.media.player.ui.main

internal object OnDemandOnDoubleClick : () -> Unit {
    override fun invoke() {}
}
