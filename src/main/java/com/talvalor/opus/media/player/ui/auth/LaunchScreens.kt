/*
 * Draws the launch flow: a splash that starts the handshake, a host that crossfades launch routes
 * and maps Escape to a pop, and the welcome, QR pairing, device limit and legal screens. Each
 * screen reads the coordinator or auth manager from the container, or uses its own view model from
 * rememberViewModel, and starts that model's work in a LaunchedEffect keyed on it, so the work
 * runs once per model. Screens only ask the coordinator to reset or pop. LaunchCard, StepRow and
 * LegalLink are the shared private pieces.
 */
package com.talvalor.opus.media.player.ui.auth

import androidx.compose.animation.Crossfade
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.components.ButtonStyle
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.QrCode
import com.talvalor.opus.media.player.ui.components.Spinner
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.main.KeyHandler
import com.talvalor.opus.media.player.ui.rememberViewModel
import com.talvalor.opus.media.player.ui.theme.OpusColors

import java.awt.Desktop
import java.net.URI

import kotlinx.coroutines.launch

/**
 * Splash shown in AppState.BOOTSTRAP. The view model runs the handshake once and routes on by
 * itself (LANDING on failure), so the screen only draws.
 */
@Composable
fun BootstrapScreen() {
    // No keys, so the model lives as long as the splash stays composed, and its store is cleared
    // when the splash leaves.
    val vm = rememberViewModel { newBootstrap() }
    // Keyed on vm, so recomposition never restarts the handshake; only a new model starts it
    // again.
    LaunchedEffect(vm) { vm.bootstrap() }
    // Arranging the children spaced and centred vertically keeps logo, spinner and text together
    // as one group in the middle of the screen.
    Column(
        modifier = Modifier.fillMaxSize().background(OpusColors.ink),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OpusLogo(96)
        Spinner(size = 28.dp)
        Text(win("win_loading"), color = OpusColors.textMuted, fontSize = 13.sp)
    }
}

/**
 * Host of the launch flow: draws the current launch route through the cached route lambda. Esc
 * steps back along the pushed path; the root route is never popped.
 */
@Composable
fun LaunchHost() {
    val coordinator = LocalContainer.current.coordinator
    // Collected as state, so the host recomposes on every push or pop.
    val nav by coordinator.state.collectAsState()
    // At the root the handler is disabled, so Escape is not consumed here.
    KeyHandler(enabled = nav.launchPath.isNotEmpty()) { event ->
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            coordinator.popLaunch()
            // True marks this Escape press as handled; key-ups and every other key return false.
            true
        } else {
            false
        }
    }
    Box(modifier = Modifier.fillMaxSize().background(OpusColors.ink)) {
        // The old route fades into the new one whenever currentLaunchRoute changes.
        Crossfade(targetState = nav.currentLaunchRoute, content = ComposableSingletonsLaunchScreens.launchRouteContent)
    }
}

/** LANDING: welcome text, the three steps and "get started". */
@Composable
fun WelcomeScreen() {
    val container = LocalContainer.current
    val scope = rememberCoroutineScope()
    // Collected so the button below switches between retry and get started as soon as the account
    // appears or goes away.
    val auth by container.authManager.state.collectAsState()
    LaunchCard {
        OpusLogo(72)
        Text(win("win_welcome_title"), fontSize = 30.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(
            win("win_welcome_body"),
            color = OpusColors.textSecondary,
            fontSize = 15.sp,
            lineHeight = 23.sp,
            textAlign = TextAlign.Center,
        )
        Text(
            win("win_how_it_works"),
            color = OpusColors.magentaSoft,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
        )
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Steps are numbered from 1, and with no body StepRow centres each badge against its
            // title.
            listOf("win_step1", "win_step2", "win_step3").forEachIndexed { index, key ->
                StepRow(index + 1, win(key), null)
            }
        }
        // Without an account the handshake failed: onboarding would only land here again, so the
        // way on is another handshake from the splash.
        if (auth.account == null) {
            Text(str(R.string.handshake_failed), color = OpusColors.magentaSoft, fontSize = 13.sp, textAlign = TextAlign.Center)
            OpusButton(
                win("win_retry"),
                onClick = { container.coordinator.resetToBootstrap() },
                modifier = Modifier.fillMaxWidth(),
                height = 52.dp,
            )
        } else {
            // completeOnboarding suspends, so it runs in the composition's scope and is cancelled
            // if the screen leaves before it finishes.
            OpusButton(
                win("win_get_started"),
                onClick = { scope.launch { completeOnboarding(container) } },
                modifier = Modifier.fillMaxWidth(),
                height = 52.dp,
            )
        }
    }
}

/** QR_SYNC: the phone scans the QR code or types the six-digit code; the view model polls. */
@Composable
fun QrSyncScreen() {
    val vm = rememberViewModel { newQrSync() }
    // The flow becomes state, so the code box switches from the spinner to the digits as soon as a
    // code arrives.
    val code by vm.pairingCode.collectAsState()
    // run() starts once per model and is cancelled with the effect when the screen leaves or the
    // model changes.
    LaunchedEffect(vm) { vm.run() }
    // Advertising lasts as long as the screen is shown.
    DisposableEffect(vm) {
        // Start and stop sit in the same effect, so every start is paired with a stop, even when
        // the model is replaced.
        vm.startAdvertising()
        onDispose { vm.stopAdvertising() }
    }
    // Two columns side by side, the instructions on the left and the pairing card on the right,
    // centred as a pair.
    Row(
        modifier = Modifier.fillMaxSize().background(OpusColors.ink).padding(horizontal = 64.dp, vertical = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(56.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Capped at 460 dp so the instruction text does not stretch across wide windows.
        Column(
            modifier = Modifier.widthIn(max = 460.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            OpusLogo(56)
            Column {
                Text(str(R.string.qr_title_line1), fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Text(str(R.string.qr_title_line2), color = OpusColors.magentaSoft, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            }
            // These steps carry a body, so StepRow aligns their badges to the top.
            StepRow(1, str(R.string.qr_step1_title), str(R.string.qr_step1_body))
            StepRow(2, str(R.string.qr_step2_title), str(R.string.qr_step2_body))
            StepRow(3, str(R.string.qr_step3_title), str(R.string.qr_step3_body))
        }
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(OpusColors.surface)
                .border(1.dp, OpusColors.line, RoundedCornerShape(20.dp))
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The QR code sits on white so phones read it against the dark shell.
            Box(
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White).padding(12.dp),
            ) {
                // The QR content comes from the view model's device.
                QrCode(vm.device.qrLoginURL, Modifier.size(220.dp))
            }
            Text(win("win_or_enter_code"), color = OpusColors.textSecondary, fontSize = 13.sp)
            // The code is null until the backend hands out a valid one.
            val shown = code
            if (shown == null) {
                Spinner(size = 28.dp)
            } else {
                Text(
                    shown,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 4.sp,
                )
            }
            // This row is shown whether or not the code has arrived.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Spinner(size = 14.dp)
                Text(win("win_waiting_for_phone"), color = OpusColors.textMuted, fontSize = 12.sp)
            }
        }
    }
}

/** DEVICE_LIMIT: polls for a free device slot; log out leaves for QR pairing. */
@Composable
fun DeviceLimitScreen() {
    val vm = rememberViewModel { newDeviceLimit() }
    // One flag drives both the guard in onClick and the dimming of the button.
    val loggingOut by vm.isLoggingOut.collectAsState()
    // Polling starts once per model and is cancelled when the screen leaves composition.
    LaunchedEffect(vm) { vm.pollDeviceLimit() }
    LaunchCard {
        OpusLogo(64)
        Text(str(R.string.device_limit_reached), fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(
            str(R.string.manage_your_devices_in_the_opus_mobile_app_and_free_up_a_slot_for_this_device_once_a_device_slot_becomes_available_this_tv_will_continue_automatically),
            color = OpusColors.textSecondary,
            fontSize = 15.sp,
            lineHeight = 23.sp,
            textAlign = TextAlign.Center,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Spinner(size = 16.dp)
            Text(str(R.string.checking_device_availability), color = OpusColors.textMuted, fontSize = 13.sp)
        }
        // Dimmed and inert while a logout is running.
        OpusButton(
            str(R.string.log_out),
            onClick = { if (!loggingOut) vm.logout() },
            style = ButtonStyle.SECONDARY,
            modifier = Modifier.fillMaxWidth().alpha(if (loggingOut) 0.5f else 1f),
        )
    }
}

/** LEGAL: the legal texts, the agreement box and accept. */
@Composable
fun LegalScreen() {
    val container = LocalContainer.current
    val vm = rememberViewModel { newLegal() }
    // The model state gives agreement, warning and submitting; the coordinator state below only
    // decides whether Back appears.
    val state by vm.state.collectAsState()
    val nav by container.coordinator.state.collectAsState()
    // onShown runs once per model, when the screen first appears.
    LaunchedEffect(vm) { vm.onShown() }
    // A wider card than the default 560 dp, to fit the long legal texts.
    LaunchCard(maxWidth = 720.dp) {
        Text(str(R.string.legal), fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // weight with fill = false lets the text column shrink and scroll when space runs out,
        // rather than push the checkbox and buttons off the card. It takes no more height than its
        // text needs.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .clip(RoundedCornerShape(12.dp))
                .background(OpusColors.ink)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The paragraphs are shown in this fixed order.
            listOf(
                R.string.opus_iptv_is_an_advanced_player_that_uses_m3u_and_json_user_created_playlists_we_do_not_provide_any_actual_playlists_or_contents,
                R.string.this_application_is_designed_to_use_with_the_user_s_own_or_created_playlist_with_legal_contents,
                R.string.you_are_responsible_to_check_your_created_playlists_contents_are_legal_and_you_have_full_rights_to_use_and_or_record_contents,
                R.string.we_are_not_responsible_for_misuse_of_copyright_or_third_party_contents_using_our_software_and_please_check_your_contents_are_legal_and_or_you_have_rights_to_use_and_or_record,
                R.string.your_hereby_agree_to_terms_here_otherwise_do_not_use_the_app,
                R.string.legal_documents_are_available_on_the_opus_website,
            ).forEach { id ->
                Text(str(id), color = OpusColors.textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            LegalLink(str(R.string.privacy_policy), "https://www.media-app.example/privacy-policy")
            LegalLink(str(R.string.terms_conditions), "https://www.media-app.example/terms-and-conditions")
            LegalLink(str(R.string.copyright_complaint), "https://www.media-app.example/copyright-complaint")
        }
        // The whole row is pressable, so clicking the label toggles agreement just as the box
        // does.
        Row(
            modifier = Modifier.fillMaxWidth().pressable { vm.toggleAgreed() },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // checked comes only from the model, so the box changes when toggleAgreed updates
            // state.
            Checkbox(
                checked = state.isAgreed,
                onCheckedChange = { vm.toggleAgreed() },
                colors = CheckboxDefaults.colors(checkedColor = OpusColors.magenta, uncheckedColor = OpusColors.textMuted),
            )
            Text(str(R.string.i_read_and_agree_to_the_privacy_policy_and_terms_and_conditions), fontSize = 14.sp)
        }
        // The warning appears only while the model's showWarning is set.
        if (state.showWarning) {
            Text(
                str(R.string.by_selecting_checkbox_and_continue_means_you_read_all_the_required_legal_documents_and_accepting_it),
                color = OpusColors.magentaSoft,
                fontSize = 13.sp,
            )
        }
        // Each button takes weight 1, so the two split the row equally; when Back is hidden,
        // Accept fills the whole row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Back only where something was pushed: the root route is never popped.
            if (nav.launchPath.isNotEmpty()) {
                OpusButton(
                    win("win_back"),
                    onClick = { container.coordinator.popLaunch() },
                    style = ButtonStyle.SECONDARY,
                    modifier = Modifier.weight(1f),
                )
            }
            // The view model ignores taps while a request is in flight.
            OpusButton(
                str(R.string.accept),
                onClick = vm::acceptLegal,
                modifier = Modifier.weight(1f).alpha(if (state.isSubmitting) 0.5f else 1f),
            )
        }
    }
}

/** Centred card on the ink background shared by the launch screens. */
@Composable
private fun LaunchCard(
    maxWidth: androidx.compose.ui.unit.Dp = 560.dp,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    // The 40 dp padding keeps the card off the window edges, and contentAlignment centres it.
    Box(
        modifier = Modifier.fillMaxSize().background(OpusColors.ink).padding(40.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps only the maximum, so the card narrows with small windows. clip comes before
        // background so the fill follows the rounded corners.
        Column(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .clip(RoundedCornerShape(20.dp))
                .background(OpusColors.surface)
                .border(1.dp, OpusColors.line, RoundedCornerShape(20.dp))
                .padding(36.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

/** One numbered step: a magenta badge, a title and an optional body. */
@Composable
private fun StepRow(number: Int, title: String, body: String?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = if (body == null) Alignment.CenterVertically else Alignment.Top,
    ) {
        // clip comes before background, which is what makes the 28 dp badge round.
        Box(
            modifier = Modifier.size(28.dp).clip(CircleShape).background(OpusColors.magenta),
            contentAlignment = Alignment.Center,
        ) {
            Text("$number", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (body != null) {
                Text(body, color = OpusColors.textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
            }
        }
    }
}

/** A legal document link; it opens in the system browser, and a desktop that cannot browse ignores it. */
@Composable
private fun LegalLink(text: String, url: String) {
    Text(
        text,
        modifier = Modifier.pressable { runCatching { Desktop.getDesktop().browse(URI(url)) } },
        color = OpusColors.link,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
