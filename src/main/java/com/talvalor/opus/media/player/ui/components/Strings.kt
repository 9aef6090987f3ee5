/*
 * Supplies the app's string table through a static composition local, read either by resource id
 * or by desktop key. Every caller of str or win must sit under ProvideStrings.
 */
package com.talvalor.opus.media.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import com.talvalor.opus.media.player.core.AppStrings

/**
 * The language is chosen once per start (a change in the settings applies after a restart), so a
 * static local is enough.
 */
private val LocalStrings = staticCompositionLocalOf<AppStrings> { error("No AppStrings provided") }

/**
 * Without this wrapper, reading LocalStrings falls back to its default, which throws.
 */
@Composable
fun ProvideStrings(strings: AppStrings, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalStrings provides strings, content = content)
}

/**
 * The text of the R.string [id]; with [args] it is formatted, and a bad format falls back to the
 * plain text.
 */
@Composable
fun str(id: Int, vararg args: Any?): String {
    val strings = LocalStrings.current
    // Without arguments the call goes straight to get(id) and skips the formatting overload.
    return if (args.isEmpty()) strings.get(id) else strings.get(id, *args)
}

/** The text of a desktop-only key (`win_*`), which has no R.string constant. */
@Composable
fun win(key: String): String = LocalStrings.current.text(key)
