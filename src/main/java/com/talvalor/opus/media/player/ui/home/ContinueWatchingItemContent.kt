package com.talvalor.opus.media.player.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.models.ContinueWatchingItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ContinueWatchingItemContent(
    private val items: List<Any?>,
    private val viewModel: HomeViewModel,
    private val container: AppContainer,
    private val scope: CoroutineScope,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "C539@23988L22:LazyGridDsl.kt#7791vq")
        // Bits 0x06 track itemScope: 0x04 changed, 0x02 unchanged, filled only when the caller
        // left them unset.
        if (changed and 0x06 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) {
                0x04
            } else {
                0x02
            }
        }
        // Bits 0x30 do the same for index: 0x20 changed, 0x10 unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) {
                0x20
            } else {
                0x10
            }
        }
        // Skips only when both arguments are marked unchanged, 0x01 is clear and the composer
        // allows skipping.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1117249557,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)",
            )
        }
        val itemAny = items[index]
        // Throws if items holds anything other than ContinueWatchingItem.
        val item = itemAny as ContinueWatchingItem
        composer.startReplaceGroup(-574029378)
        sourceInformation(
            composer,
            "CN(item)*99@5317L363,106@5715L90,107@5844L93,109@6077L85,95@5041L1144:HomeExtras.kt#fkpr1q",
        )
        ContinueCard(
            item,
            viewModel.progressFor(item, true),
            container.favoriteManager.findFavorite(item.toChannel()) != null,
            remember(item, viewModel, scope, container) {
                {
                    scope.launch {
                        // Errors inside the launched actions are swallowed, so the card gets no
                        // failure signal.
                        runCatching { viewModel.openDetails(item, container) }
                    }
                }
            },
            remember(scope, container, item) {
                {
                    scope.launch {
                        runCatching { container.homeManager.markWatched(item) }
                    }
                }
            },
            remember(scope, container, item) {
                {
                    scope.launch {
                        runCatching { container.favoriteManager.toggleFavorite(item.toChannel()) }
                    }
                }
            },
            remember(scope, container, item) {
                {
                    scope.launch {
                        runCatching { container.homeManager.removeContinueWatching(item) }
                    }
                }
            },
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
