/*
 * See-all handler for one home section: it switches tabs through the container's coordinator or
 * stores the section in seeAllState.
 */
package com.talvalor.opus.media.player.ui.home

import androidx.compose.runtime.MutableState

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.ui.navigation.AppTab

internal class SeeAllAction(
    val section: HomeSection,
    private val container: AppContainer,
    private val seeAllState: MutableState<HomeSection?>,
) : () -> Unit {
    // Sections backed by a tab switch to it; all others open the see-all list.
    override fun invoke() {
        // Branch order matters: the two fixed keys are checked before seeAllTarget(), so those
        // sections reach their own tabs whatever that returns.
        when {
            section.key == "continue_watching" -> container.coordinator.selectTab(AppTab.CONTINUE_WATCHING)
            section.key == "live_tv" -> container.coordinator.selectTab(AppTab.LIVE_TV)
            section.seeAllTarget() != null -> container.coordinator.selectTab(section.seeAllTarget()!!)
            else -> seeAllState.value = section
        }
    }
}
