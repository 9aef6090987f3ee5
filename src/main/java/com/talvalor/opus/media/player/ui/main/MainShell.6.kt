package com.talvalor.opus.media.player.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.auth.OpusLogo
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.PlaylistAvatar
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.navigation.AppTab
import com.talvalor.opus.media.player.ui.navigation.LaunchRoute
import com.talvalor.opus.media.player.ui.theme.OpusColors

/**
 * Expanded sidebar navigation.
 */
@Composable
private fun Sidebar(selected: AppTab, playlistSelected: Boolean, onSelect: (AppTab) -> Unit, onOpenPlaylist: () -> Unit) {
    val container = LocalContainer.current
    val authManager = container.authManager
    val playlistManager = container.playlistManager

    // Both states are collected here, so the sidebar recomposes when the account or the selected
    // playlist changes.
    val authState by authManager.state.collectAsState()
    val playlistState by playlistManager.state.collectAsState()

    val account = authState.account
    // A missing account or missing access object counts as not premium, because only an explicit
    // true passes the `== true` check.
    val isPremium = account?.access?.isPremium == true

    // Fixed width of 232dp minus 12dp padding on each side leaves 208dp for content. fillMaxHeight
    // is what lets the weighted spacer below push the lower group to the bottom.
    Column(
        modifier = Modifier
            .width(232.dp)
            .fillMaxHeight()
            .background(OpusColors.sidebar)
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Logo + wordmark
        Row(
            modifier = Modifier.padding(start = 8.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OpusLogo(size = 30)
            Text("Opus", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }

        // Search field that opens the Search tab
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(OpusColors.surfaceRaised)
                .border(1.dp, Color(0x0FFFFFFF), RoundedCornerShape(8.dp))
                .pressable(onClick = { onSelect(AppTab.SEARCH) })
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(Icons.Filled.Search, null, Modifier.size(16.dp), OpusColors.textSecondary)
            // weight(1f) takes the remaining row width, which pushes the shortcut hint to the
            // trailing edge.
            Text(
                text = str(207),
                color = OpusColors.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            Text("Ctrl+K", color = OpusColors.textMuted, fontSize = 11.sp)
        }

        // Adds to the column's 4dp spacing, leaving 4 + 10 + 4 = 18dp between the search field and
        // the first nav item.
        Spacer(Modifier.height(10.dp))

        // Navigation
        listOf(
            AppTab.HOME, AppTab.LIVE_TV, AppTab.MOVIES, AppTab.SERIES,
            AppTab.GUIDE, AppTab.FAVORITES, AppTab.CONTINUE_WATCHING,
        ).forEach { tab ->
            NavItem(tab = tab, selected = selected == tab, onClick = { onSelect(tab) })
        }

        // Takes all leftover height, so the nav list stays at the top and the premium card,
        // playlist row, change button and Settings sit at the bottom. If the column is too short,
        // this spacer shrinks to zero first.
        Spacer(Modifier.weight(1f))

        // Premium / upgrade card
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(OpusColors.surfaceRaised)
                .border(
                    1.dp,
                    if (isPremium) Color(0x73CE0171) else OpusColors.line,
                    RoundedCornerShape(10.dp),
                )
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The badge colour, the icon and both texts below all switch on the same isPremium
            // flag, so the four stay consistent.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (isPremium) OpusColors.magenta else OpusColors.line),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (isPremium) Icons.Filled.WorkspacePremium else Icons.Filled.PhoneIphone,
                    null, Modifier.size(16.dp), Color.White,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = if (isPremium) str(163) else win("win_free_plan"),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = if (isPremium) win("win_premium_active") else win("win_upgrade_on_phone"),
                    color = OpusColors.textSecondary,
                    fontSize = 10.sp,
                    lineHeight = 13.sp,
                )
            }
        }

        // Playlist selector row
        val playlist = playlistState.selectedPlaylist
        // pressable comes after clip and before padding, so the press area covers the whole
        // rounded row, padding included.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (playlistSelected) Color(0x29CE0171) else Color.Transparent)
                .pressable(onClick = onOpenPlaylist)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PlaylistAvatar(playlist = playlist, size = 28.dp)
            // Falls back to a localized label when no playlist is selected. It is one line with an
            // ellipsis, and the weight keeps the chevron icon visible however long the name is.
            Text(
                text = playlist?.name ?: str(102),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Icon(Icons.Filled.UnfoldMore, null, Modifier.size(14.dp), OpusColors.textMuted)
        }

        // Leaves the main shell for the launch flow's playlist selection route, instead of calling
        // onOpenPlaylist as the row above does.
        OpusButton(
            text = win("win_change_playlist"),
            onClick = { container.coordinator.goToLaunch(LaunchRoute.PLAYLIST_SELECTION) },
            height = 36.dp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
        )

        // Settings goes below the spacer, apart from the main tab list, but is selected and
        // highlighted in the same way.
        NavItem(AppTab.SETTINGS, selected == AppTab.SETTINGS) { onSelect(AppTab.SETTINGS) }
    }
}
