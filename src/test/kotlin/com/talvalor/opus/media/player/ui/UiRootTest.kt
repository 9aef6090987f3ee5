/*
 * Checks that rememberViewModel ties a view model's life both to its key and to the composable
 * that calls it. A Probe records onCleared, and the container is supplied through LocalContainer
 * as the app supplies it.
 */
package com.talvalor.opus.media.player.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.lifecycle.ViewModel
import com.talvalor.opus.media.player.AppContainer
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test

class UiRootTest {
    @get:Rule
    val rule = createComposeRule()

    private class Probe : ViewModel() {
        var cleared = false

        override fun onCleared() {
            cleared = true
        }
    }

    @Test
    fun viewModelIsClearedWhenKeyChangesOrCallerLeaves() {
        var show by mutableStateOf(true)
        var key by mutableStateOf(1)
        // Every factory call adds a Probe, so the list also shows how many instances were made.
        val made = mutableListOf<Probe>()
        val container = AppContainer()
        rule.setContent {
            CompositionLocalProvider(LocalContainer provides container) {
                if (show) rememberViewModel(key) { Probe().also { made += it } }
            }
        }
        rule.waitForIdle()
        key = 2
        rule.waitForIdle()
        // Changing the key from 1 to 2 makes a second Probe and clears the first, giving [true,
        // false], and only two are ever made.
        assertEquals(listOf(true, false), made.map { it.cleared })
        show = false
        rule.waitForIdle()
        // Removing the caller clears the second Probe as well, giving [true, true].
        assertEquals(listOf(true, true), made.map { it.cleared })
    }
}
