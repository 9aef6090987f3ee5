package com.talvalor.opus.media.player.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.BuildConfig
import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.storage.DesktopPrefs
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.components.ButtonStyle
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.main.AppOverlay
import com.talvalor.opus.media.player.ui.main.PhoneApp
import com.talvalor.opus.media.player.ui.navigation.SettingsRoute
import com.talvalor.opus.media.player.ui.rememberViewModel
import com.talvalor.opus.media.player.ui.theme.OpusColors

import kotlinx.coroutines.launch

/**
 * The settings tab. Its dialogs go through [AppOverlay], which MainShell draws above everything,
 * so this screen stays composed (and its view model alive) while they are open.
 */
@Composable
fun SettingsScreen(onOpenPhoneApp: (PhoneApp) -> Unit) {
    val container = LocalContainer.current
    val vm = rememberViewModel { newSettings() }
    val ui by vm.uiState.collectAsState()
    val prefs by DesktopPrefs.state.collectAsState()
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 40.dp, vertical = 28.dp)
            .widthIn(max = 860.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        Text(str(R.string.settings), fontSize = 22.sp, fontWeight = FontWeight.Bold)

        // Account: email, plan, upgrade and log out.
        SettingsSection(win("win_account")) {
            SettingsRow(
                title = ui.email.orEmpty(),
                description = if (ui.isPro) win("win_premium_active") else win("win_free_plan"),
                trailing = {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (!ui.isPro) {
                            OpusButton(str(R.string.upgrade_to_premium), vm::showPaywall, height = 36.dp)
                        }
                        OpusButton(
                            str(R.string.log_out),
                            onClick = {
                                AppOverlay.show {
                                    SettingsConfirmDialog(
                                        title = str(R.string.are_you_sure_you_want_to_log_out),
                                        body = null,
                                        confirmText = str(R.string.log_out),
                                        onDismiss = AppOverlay::dismiss,
                                        onConfirm = {
                                            AppOverlay.dismiss()
                                            vm.logout()
                                        },
                                    )
                                }
                            },
                            style = ButtonStyle.SECONDARY,
                            height = 36.dp,
                        )
                    }
                },
            )
        }

        // Playlist: name, counts, change and update.
        SettingsSection(win("win_playlist")) {
            SettingsRow(
                title = ui.playlistName ?: str(R.string.no_playlist_selected),
                // A null count shows as 0, as on the current-playlist panel.
                description = listOf(
                    "${str(R.string.total_live_tv)}: ${ui.counts.live ?: 0}",
                    "${str(R.string.total_movies)}: ${ui.counts.vod ?: 0}",
                    "${str(R.string.total_series)}: ${ui.counts.series ?: 0}",
                ).joinToString("  ·  "),
                trailing = {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OpusButton(
                            win("win_change_playlist"),
                            ChangePlaylist(vm),
                            style = ButtonStyle.SECONDARY,
                            icon = Icons.Filled.SwapHoriz,
                            height = 36.dp,
                        )
                        OpusButton(
                            str(R.string.update_contents),
                            UpdateContents(vm),
                            style = ButtonStyle.SECONDARY,
                            icon = Icons.Filled.Refresh,
                            height = 36.dp,
                        )
                    }
                },
            )
        }

        SettingsSection(win("win_general")) {
            SettingsRow(str(R.string.player_settings), icon = Icons.Filled.Settings) {
                vm.openDetail(SettingsRoute.PLAYER_SETTINGS)
            }
            SettingsRow(str(R.string.support_center), icon = Icons.Filled.SupportAgent) {
                vm.openDetail(SettingsRoute.SUPPORT_CENTER)
            }
            SettingsRow(win("win_edit_categories"), icon = Icons.Filled.Category) {
                AppOverlay.show { EditCategoriesDialog(onDismiss = AppOverlay::dismiss) }
            }
            SettingsRow(win("win_edit_home"), icon = Icons.Filled.Home) {
                AppOverlay.show { EditHomeDialog(onDismiss = AppOverlay::dismiss) }
            }
            SettingsRow(win("win_parental_control"), win("win_parental_desc"), icon = Icons.Filled.Lock) {
                AppOverlay.show { ParentalPinDialog(onDismiss = AppOverlay::dismiss) }
            }
            SettingsRow(
                win("win_app_language"),
                win("win_app_language_desc"),
                value = prefs.appLanguage?.let(::languageName) ?: win("win_system_language"),
                icon = Icons.Filled.Language,
            ) {
                AppOverlay.show { AppLanguageDialog(onDismiss = AppOverlay::dismiss) }
            }
            // Read by VlcEngine when it creates its player.
            SettingsRow(
                win("win_hardware_decoding"),
                win("win_hardware_decoding_desc"),
                icon = Icons.Filled.Memory,
                trailing = {
                    SettingsSwitch(prefs.hardwareDecoding) { on -> DesktopPrefs.edit { it.copy(hardwareDecoding = on) } }
                },
            )
        }

        SettingsSection(win("win_more_from_opus")) {
            SettingsRow(str(R.string.opus_vpn), icon = Icons.Filled.VpnKey) { onOpenPhoneApp(PhoneApp.VPN) }
            SettingsRow(str(R.string.opus_tv_remote), icon = Icons.Filled.PhoneAndroid) { onOpenPhoneApp(PhoneApp.REMOTE) }
        }

        SettingsSection(win("win_delete_all_data")) {
            SettingsRow(
                win("win_delete_all_data"),
                win("win_delete_all_data_desc"),
                icon = Icons.Filled.DeleteForever,
                titleColor = OpusColors.closeHover,
            ) {
                AppOverlay.show {
                    val failed = str(R.string.request_failed_please_try_again_later)
                    SettingsConfirmDialog(
                        title = win("win_delete_all_data"),
                        body = win("win_delete_all_data_desc"),
                        confirmText = win("win_delete"),
                        onDismiss = AppOverlay::dismiss,
                        onConfirm = {
                            AppOverlay.dismiss()
                            scope.launch { confirmDeleteAllData(vm, container, failed) }
                        },
                    )
                }
            }
        }

        Text(
            "${win("win_version")} ${BuildConfig.VERSION_NAME}",
            color = OpusColors.textMuted,
            fontSize = 12.sp,
        )
    }
}
