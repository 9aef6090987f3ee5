/*
 * Keeps one top-level composable lambda whose only action is calling SubtitleDelayRow.
 */
package com.talvalor.opus.media.player.ui.player

import androidx.compose.runtime.Composable

val subtitleDelayRowLambda = @Composable { SubtitleDelayRow() }
