package com.talvalor.opus.media.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvalor.opus.media.player.models.Category
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.theme.OpusColors

// Lazy list item that shows one selectable category chip.
class ChannelStripItemContent(
        private val items: List<Category>,
        private val selectedDelegate: MutableState<Category?>,
        private val onActivity: () -> Unit,
    ) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
        @Composable
        override fun invoke(scope: LazyItemScope, it: Int, composer: Composer, changed: Int) {
            sourceInformation(composer, "C178@8834L22:LazyDsl.kt#428nma")
            var dirty = changed
            // Scope change is probed only when the caller left bits 1-2 unset: 0b0100 means
            // changed, 0b0010 unchanged.
            if ((changed and 0b0110) == 0) { dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010 }
            // Same for the index in bits 4-5: 0b00100000 changed, 0b00010000 unchanged.
            if ((changed and 0b00110000) == 0) { dirty = dirty or if (composer.changed(it)) 0b00100000 else 0b00010000 }
            // Skipped only when no input changed and the composer allows skipping
            if ((dirty and 0b10010011) != 0b10010010 || !composer.skipping) {
                if (isTraceInProgress()) {
                    traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
                }
                val c = items[it]
                composer.startReplaceGroup(-1451824409)
                sourceInformation(composer, "CN(c)*163@8188L30,163@8178L41,156@7736L547:PlayerExtras.kt#n9uyok")
                // Compares ids, so another instance with the same id still shows as selected.
                val sel = c.id == selectedDelegate.value?.id
                // A null category name renders as an empty label.
                val name = c.categoryName ?: ""
                // Click handler, kept across recompositions until one of its inputs changes
                sourceInformationMarkerStart(composer, 1615750313, "CC(remember):PlayerExtras.kt#9igjgp")
                // Non-short-circuit or runs every changed() check, so the composer's slot reads
                // stay in the same order each pass.
                val invalid = composer.changed(selectedDelegate) or composer.changedInstance(c) or composer.changed(onActivity)
                val cached = composer.rememberedValue()
                // Reuses the stored action only when no input changed and a value was stored;
                // otherwise a new one is built and stored.
                @Suppress("UNCHECKED_CAST")
                val onClick = if (!invalid && cached !== Composer.Empty) cached as () -> Unit
                    else ChannelStripSelectAction(c, onActivity, selectedDelegate).also { action -> composer.updateRememberedValue(action) }
                sourceInformationMarkerEnd(composer)
                // Clip comes before background so the fill keeps rounded corners; padding comes
                // after pressable, so the padded area also responds to presses.
                Text(text = name, fontSize = 12.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium, color = if (sel) Color.White else OpusColors.textSecondary, maxLines = 1, modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(if (sel) OpusColors.magenta else Color(0x1FFFFFFF)).pressable(onClick).padding(horizontal = 12.dp, vertical = 7.dp))
                composer.endReplaceGroup()
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else { composer.skipToGroupEnd() }
        }
    }
