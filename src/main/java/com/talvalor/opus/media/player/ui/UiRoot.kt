/*
 * Provides the app container to screens and scopes view models to composition. rememberViewModel
 * makes a store keyed on the container and the keys, clears it on dispose and builds the model
 * once per store. Both later steps depend on the store, so a key change replaces the store, the
 * model and the cleanup together.
 */
package com.talvalor.opus.media.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import com.talvalor.opus.media.player.AppContainer

/**
 * The app's object graph, provided once in Main.kt. Static because the container never changes
 * while the window is open, so readers need no recomposition tracking.
 */
val LocalContainer = staticCompositionLocalOf<AppContainer> { error("No AppContainer provided") }

/**
 * A view model built by [factory] from the container, kept across recompositions.
 *
 * View models run work in `viewModelScope` and release it in `onCleared`, so each one lives in its
 * own [ViewModelStore], cleared when the caller leaves composition or any of [keys] changes.
 */
@Composable
fun <T : ViewModel> rememberViewModel(vararg keys: Any?, factory: AppContainer.(AppContainer) -> T): T {
    val container = LocalContainer.current
    // The spread keys join the container as remember keys, so a change in any of them yields a new
    // store.
    val store = remember(container, *keys) { ViewModelStore() }
    DisposableEffect(store) { onDispose { store.clear() } }
    // Putting the model into the store is what lets store.clear() reach its onCleared.
    return remember(store) { container.factory(container).also { store.put(VIEW_MODEL_KEY, it) } }
}

private const val VIEW_MODEL_KEY = "view_model"
