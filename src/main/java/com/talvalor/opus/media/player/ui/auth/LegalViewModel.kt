/*
 * Holds a legal-agreement screen's checkbox, warning and submission flags in a StateFlow and
 * submits acceptance through authManager.legalRequest. toggleAgreed flips the agreement, while
 * acceptLegal shows the warning when nothing is agreed. Otherwise it marks the request as
 * submitting, turns on the shared loading indicator and launches the request in viewModelScope,
 * routing onward after a successful handshake.
 */
package com.talvalor.opus.media.player.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvalor.opus.media.player.stores.auth.AuthManager
import com.talvalor.opus.media.player.stores.support.UIManager
import com.talvalor.opus.media.player.ui.navigation.NavigationCoordinator
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LegalViewModel @Inject constructor(
    private val authManager: AuthManager,
    private val coordinator: NavigationCoordinator,
    private val uiManager: UIManager,
) : ViewModel() {

    data class State(
        val isAgreed: Boolean = false,
        val isSubmitting: Boolean = false,
        val showWarning: Boolean = false
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    // Each time the screen is shown the agreement and warning are reset.
    fun onShown() = _state.update { State(isSubmitting = it.isSubmitting) }

    /**
     * Checking the box always hides the warning, while unchecking keeps whatever warning is
     * already shown.
     */
    fun toggleAgreed() = _state.update {
        val agreed = !it.isAgreed
        it.copy(
            isAgreed = agreed,
            showWarning = if (agreed) false else it.showWarning
        )
    }

    fun acceptLegal() {
        val current = _state.value
        // Ignores repeated taps while a request is still in flight, so legalRequest is never sent
        // twice at once.
        if (current.isSubmitting) return
        if (!current.isAgreed) {
            _state.update { it.copy(showWarning = true) }
            return
        }

        _state.update { it.copy(isSubmitting = true) }
        uiManager.setLoading(true)

        viewModelScope.launch {
            val accepted = authManager.legalRequest()
            // Both flags are cleared whatever the result, so a false result leaves the user on
            // this screen free to try again.
            uiManager.setLoading(false)
            _state.update { it.copy(isSubmitting = false) }
            if (accepted) coordinator.routeAfterHandshake()
        }
    }
}
