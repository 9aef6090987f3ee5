/*
 * Empty activity callback that the on-demand host installs when it disposes.
 */
package com.talvalor.opus.media.player.ui.main

internal object OnDemandOnActivity : () -> Unit {
    override fun invoke() {}
}
