/*
 * Draws one season of a list as a rounded text chip that can be pressed. Its look depends on
 * whether it is the season selected in the shared preview state. That state is read through a
 * State holder, so each composition compares against its current value. Pressing the chip calls
 * selectSeason on the view model with that season.
 */
package com.talvalor.opus.media.player.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.SeasonData
import com.talvalor.opus.media.player.stores.content.PreviewManager
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.theme.OpusColors

internal class SeasonItem(
    private val items: List<SeasonData>,
    private val viewModel: PreviewDetailViewModel,
    private val state: State<PreviewManager.State>,
) {
    /**
     * The background, text colour and font weight all switch on selected. Clip comes before
     * background so the fill takes the rounded shape. Padding comes after pressable, so the padded
     * area also responds to presses.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val season = items[index]
        // A chip counts as selected when its id equals the id of the current selected season, and
        // that season may be absent.
        val selected = season.id == state.value.selectedSeason?.id
        // Without a season name, the label falls back to str(R.string.season_2) with the season number.
        Text(
            text = season.seasonName ?: str(R.string.season_2, season.seasonNumber.orEmpty()),
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(if (selected) OpusColors.line else OpusColors.surface)
                .pressable(remember(viewModel, season) { { viewModel.selectSeason(season) } })
                .padding(horizontal = 14.dp, vertical = 9.dp),
            color = if (selected) Color.White else OpusColors.textSecondary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
