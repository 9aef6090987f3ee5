/*
 * Renders the playlist picker screen: a header with refresh and log-out actions, then either an
 * empty-state message or an adaptive grid of playlist cards. Two flows from the view model drive
 * it: vm.state holds the password prompt (pendingLockedPlaylist and the typed password), and
 * vm.playlistManager.state holds the shared playlist list. Escape, the header buttons and the
 * dialog buttons each call straight into the view model, which owns all state changes. While a
 * locked playlist is pending, PasswordDialog is drawn over the screen; typed text goes back
 * through setPassword, and submitting calls verifyPasswordAndOpen.
 */
package com.talvalor.opus.media.player.ui.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.Playlist
import com.talvalor.opus.media.player.ui.rememberViewModel
import com.talvalor.opus.media.player.ui.components.ButtonStyle
import com.talvalor.opus.media.player.ui.components.DialogCard
import com.talvalor.opus.media.player.ui.components.DialogScrim
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.PlaylistAvatar
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.main.KeyHandler
import com.talvalor.opus.media.player.ui.theme.OpusColors

@Composable
fun PlaylistsScreen() {
    val vm = rememberViewModel { it.newPlaylists() }
    val state by vm.state.collectAsState()
    // The State object itself is kept, not only its value, because it is handed to
    // PlaylistItemContent below; the next line delegates from this same State for reads within
    // this function.
    val sharedState = vm.playlistManager.state.collectAsState()
    val shared by sharedState
    // Esc walks back the same way as handleExit: prompt, then running work, then navigation.
    KeyHandler { event ->
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            // Returning true consumes Escape so it is not handled a second time further up.
            vm.handleExit()
            true
        } else {
            // Every other key and every key-up returns false, so those events keep propagating.
            false
        }
    }

    // The Box stacks its children, so the password dialog, composed after the Column, is drawn on
    // top of the grid.
    Box(
        modifier = Modifier.fillMaxSize().background(OpusColors.ink),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 64.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Weight 1f makes the title column take all leftover width, which pushes both
                // buttons to the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(win("win_choose_playlist"), fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    Text(
                        str(R.string.manage_playlists_on_mobile_devices_refresh_to_sync_and_view_the_latest_updates),
                        color = OpusColors.textSecondary,
                        fontSize = 14.sp,
                    )
                }
                OpusButton(
                    str(R.string.refresh_playlists),
                    onClick = { vm.refreshPlaylists() },
                    icon = Icons.Filled.Refresh,
                    style = ButtonStyle.SECONDARY,
                )
                OpusButton(str(R.string.log_out), onClick = { vm.logout() }, style = ButtonStyle.GHOST, modifier = Modifier.padding(start = 8.dp))
            }

            // Reads the shared playlist list; weight(1f) on the placeholder fills the remaining
            // height so Arrangement.Center can centre the message vertically.
            if (shared.playlists.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(str(R.string.no_playlists_yet), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(
                        str(R.string.add_playlists_from_the_mobile_app_then_refresh_this_screen),
                        color = OpusColors.textSecondary,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            } else {
                // Adaptive(260.dp) fits as many columns of at least 260dp as the width allows,
                // counted as (width + spacing) / (260 + spacing). For example, 1100dp of width
                // with 20dp spacing gives 1120 / 280 = 4 columns, each (1100 - 3 × 20) / 4 = 260dp
                // wide.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(260.dp),
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // The list is read once so that count, key, span and content type all index
                    // the same snapshot.
                    val playlists = shared.playlists
                    val itemContent = PlaylistItemContent(playlists, vm, sharedState)
                    // The key is built from a lambda that casts the item to Playlist and returns
                    // its id. The span lambda returns GridItemSpan(1) for every item, so each card
                    // occupies exactly one column. The item body forwards the grid item scope and
                    // the index to itemContent.
                    items(
                        count = playlists.size,
                        key = ItemKeyAt({ (it as Playlist).id }, playlists),
                        span = ItemSpanAt({ _, _ -> GridItemSpan(1) }, playlists),
                        contentType = ItemContentTypeAt(NullContentType, playlists),
                    ) { index -> itemContent.invoke(this, index) }
                }
            }
        }

        // The dialog exists only while pendingLockedPlaylist is non-null, so clearPasswordPrompt
        // on cancel is what removes it.
        state.pendingLockedPlaylist?.let { playlist ->
            PasswordDialog(
                playlist = playlist,
                password = state.password,
                onPasswordChange = { vm.setPassword(it) },
                onSubmit = { vm.verifyPasswordAndOpen() },
                onCancel = { vm.clearPasswordPrompt() },
            )
        }
    }
}

/**
 * Draws one playlist tile. When isActive is true, the border switches to magenta and the caption
 * reads the active-playlist string. Otherwise the caption shows the source type, "Xtream" when
 * isXtream is set and "M3U" when it is not.
 */
@Composable
internal fun PlaylistCard(
    playlist: Playlist,
    isActive: Boolean,
    onClick: () -> Unit,
) {
    // The order of modifiers matters here. Clip comes first so the background is rounded.
    // Pressable comes before padding so the whole card, including its 24dp inset, responds to
    // clicks.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(OpusColors.surface)
            .border(1.5.dp, if (isActive) OpusColors.magenta else OpusColors.line, RoundedCornerShape(18.dp))
            .pressable(onClick)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PlaylistAvatar(playlist, size = 48.dp)
            // The lock icon appears only for locked playlists; the avatar is always drawn.
            if (playlist.isLocked) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = str(R.string.locked),
                    tint = OpusColors.textMuted,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
        // A null name falls back to the default playlist string, and long names are cut to one
        // ellipsized line.
        Text(
            playlist.name ?: str(R.string.default_playlist),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The active state takes priority over the source type. An active Xtream playlist shows
        // the active label, not "Xtream".
        Text(
            if (isActive) str(R.string.active_playlist) else if (playlist.isXtream) "Xtream" else "M3U",
            color = if (isActive) OpusColors.magentaSoft else OpusColors.textMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
        )
    }
}

/**
 * Stateless prompt: the password text lives in the caller, so each keystroke must come back
 * through onPasswordChange for the field to update.
 */
@Composable
private fun PasswordDialog(
    playlist: Playlist,
    password: String,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so it runs once when the dialog enters composition. runCatching keeps an
    // exception thrown by requestFocus from escaping the effect.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Tapping the scrim takes the same onCancel path as the Cancel button.
    DialogScrim(onDismiss = onCancel) {
        DialogCard(width = 460.dp) {
            Icon(Icons.Filled.Lock, contentDescription = null, tint = OpusColors.magentaSoft, modifier = Modifier.size(32.dp))
            Text(str(R.string.playlist_locked), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Unlike the card, a null name here shows an empty line rather than the default name.
            Text(playlist.name ?: "", color = OpusColors.textSecondary, fontSize = 14.sp)
            Text(str(R.string.please_enter_the_password_to_open_this_playlist), color = OpusColors.textMuted, fontSize = 13.sp)
            // The text is masked by PasswordVisualTransformation. The keyboard's Done action calls
            // onSubmit, so pressing Done and pressing the confirm button behave identically.
            OutlinedTextField(
                value = password,
                onValueChange = onPasswordChange,
                label = { Text(str(R.string.password)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { onSubmit() }),
                singleLine = true,
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = OpusColors.magenta,
                    cursorColor = OpusColors.magenta,
                ),
            )
            // The minimum width of 300dp keeps the two equally weighted buttons from shrinking too
            // narrow.
            Row(
                modifier = Modifier.widthIn(min = 300.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OpusButton(str(R.string.cancel), onCancel, style = ButtonStyle.SECONDARY, modifier = Modifier.weight(1f))
                OpusButton(str(R.string.playlist_password_done), onSubmit, modifier = Modifier.weight(1f))
            }
        }
    }
}
