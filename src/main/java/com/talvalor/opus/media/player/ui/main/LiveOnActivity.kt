/*
 * Empty activity callback that the live host installs when it disposes.
 */
package com.talvalor.opus.media.player.ui.main

internal object LiveOnActivity : () -> Unit {
    override fun invoke() {}
}
