/*
 * Shows the active playlist's summary: its avatar and name, the Live TV, movie and series counts,
 * an optional expiry date, and buttons to change the playlist or refresh its contents. Most values
 * come from the settings view model's `uiState`. The avatar comes from the container's
 * `playlistManager` state, so the header draws on two separately collected flows. Both buttons
 * only forward their clicks to view-model methods, and any result reaches the screen only through
 * those flows.
 */
package com.talvalor.opus.media.player.ui.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.rememberViewModel
import com.talvalor.opus.media.player.ui.components.ButtonStyle
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.PlaylistAvatar
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.settings.SettingsViewModel
import com.talvalor.opus.media.player.ui.theme.OpusColors

import java.time.Instant
import java.time.ZoneId

@Composable
fun CurrentPlaylistScreen() {
    val vm: SettingsViewModel = rememberViewModel { newSettings() }
    // Collecting `uiState` as Compose state makes each new emission recompose the screen, so the
    // name, counts and expiry below follow the view model without further wiring.
    val ui by vm.uiState.collectAsState()

    // Modifiers apply in order, so the 40dp side padding sits outside the 860dp width cap and the
    // cap limits only the content inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 40.dp, vertical = 28.dp)
            .widthIn(max = 860.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        Text(
            win("win_my_playlist"),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(OpusColors.surface)
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Current playlist + change.
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The container's playlist manager is read here rather than through the view
                // model, so the avatar follows the manager's `selectedPlaylist` while the title
                // text follows `ui.playlistName`.
                val manager = LocalContainer.current.playlistManager
                val playlists by manager.state.collectAsState()
                val current = playlists.selectedPlaylist
                PlaylistAvatar(current, 56.dp)
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        str(R.string.active_playlist),
                        color = OpusColors.magentaSoft,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.8.sp,
                    )
                    // Falls back to str(R.string.no_playlist_selected) when the settings state has no playlist name.
                    Text(
                        ui.playlistName ?: str(R.string.no_playlist_selected),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The function reference hands the click straight to the view model, and any
                // change shows up only when the view model or manager emits new state.
                OpusButton(
                    win("win_change_playlist"),
                    style = ButtonStyle.PRIMARY,
                    icon = Icons.Filled.SwapHoriz,
                    onClick = vm::changePlaylist,
                )
            }

            // Each tile gets weight 1f, so the three share the row's width equally. A null count
            // is shown as 0, which makes a missing count look the same as a real zero.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Stat(str(R.string.live_tv), ui.counts.live ?: 0, Modifier.weight(1f))
                Stat(str(R.string.movies), ui.counts.vod ?: 0, Modifier.weight(1f))
                Stat(str(R.string.series), ui.counts.series ?: 0, Modifier.weight(1f))
            }

            // Expiry
            ui.xtreamUserInfo?.expDate?.toLongOrNull()?.let { epoch ->
                val date = Instant.ofEpochSecond(epoch).atZone(ZoneId.systemDefault()).toLocalDate()
                // This text appears only when user info exists, has an `expDate`, and that string
                // parses as a whole number of epoch seconds. Otherwise the line is omitted with no
                // placeholder. The instant is converted in the device's default zone, so a moment
                // near midnight UTC can show as a different calendar day depending on where the
                // device is.
                Text(
                    "${str(R.string.playlist_expiration_date)} $date",
                    color = OpusColors.textSecondary,
                    fontSize = 13.sp,
                )
            }

            // Update contents
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weighting the notice lets it wrap inside the leftover width, so the update
                // button beside it keeps its natural size.
                Text(
                    str(R.string.playlist_actions_such_as_adding_editing_deleting_updating_frequency_and_auto_open_are_managed_on_your_mobile_device_and_synced_across_all_your_devices),
                    modifier = Modifier.weight(1f),
                    color = OpusColors.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                OpusButton(
                    str(R.string.update_contents),
                    style = ButtonStyle.SECONDARY,
                    icon = Icons.Filled.Refresh,
                    onClick = vm::updateContents,
                )
            }
        }
    }
}

/**
 * Draws one labelled number as a small rounded tile on the ink background. The caller supplies the
 * modifier, which is where the equal-width weight comes from.
 */
@Composable
private fun Stat(label: String, value: Int, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(OpusColors.ink)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(label, color = OpusColors.textMuted, fontSize = 11.sp)
        // The value is printed with plain `toString`, with no digit grouping or locale formatting.
        Text("$value", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
