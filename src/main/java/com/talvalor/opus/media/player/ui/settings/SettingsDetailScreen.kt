/*
 * Builds a settings detail page: a back row titled after the route, then the page the route
 * selects. The player settings page reads auth and playlist state from its view model and sends
 * each choice back through that view model's methods. The support center keeps its own form state
 * in remembered values and searches articles through the container's extras API after a short
 * debounce. It then checks the contact form and hands it to ContactFormSendLambda, together with
 * an onSent callback that clears the fields, in a coroutine from the composition's scope. The
 * outer column scrolls, so each page lays out at its full height.
 */
package com.talvalor.opus.media.player.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.services.ExtrasApi
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.components.ButtonStyle
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.Spinner
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.navigation.SettingsRoute
import com.talvalor.opus.media.player.ui.rememberViewModel
import com.talvalor.opus.media.player.ui.theme.OpusColors

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The page a settings row opens over the tab: player settings or the support center. */
@Composable
fun SettingsDetailScreen(route: SettingsRoute, onBack: () -> Unit) {
    // The modifier order matters. The scroll wraps everything, padding comes next, and the 860 dp
    // cap applies to the content inside the padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 40.dp, vertical = 28.dp)
            .widthIn(max = 860.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        // Clip comes before pressable so the press indication stays inside the rounded corners;
        // the whole row, icon and title together, is the back target.
        Row(
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).pressable(onBack),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = win("win_back"))
            Text(
                when (route) {
                    SettingsRoute.PLAYER_SETTINGS -> str(R.string.player_settings)
                    SettingsRoute.SUPPORT_CENTER -> str(R.string.support_center)
                },
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        when (route) {
            SettingsRoute.PLAYER_SETTINGS -> PlayerSettingsPage()
            SettingsRoute.SUPPORT_CENTER -> SupportCenterPage()
        }
    }
}

/**
 * Buffer of the selected playlist, and the account's subtitle and audio options; the choices come
 * from the handshake's sizes and languages.
 */
@Composable
private fun PlayerSettingsPage() {
    // The view model is built once by newPlayerSettings; collectAsState makes the page recompose
    // whenever auth or playlist state changes.
    val vm = rememberViewModel { newPlayerSettings() }
    val auth by vm.authState.collectAsState()
    val playlist by vm.playlistState.collectAsState()
    val subtitle = auth.account?.options?.subtitle
    val audio = auth.account?.options?.audio
    // A playlist without a buffer setting shows the default (an unknown value maps to SEC3).
    val buffer = BufferOption.fromApiValue(playlist.selectedPlaylist?.settings?.buffer ?: -1)
    // A missing account, options or showOnStart counts as off.
    val showOnStart = subtitle?.showOnStart == true
    val notSet = str(R.string.not_set)

    SettingsSection(win("win_playlist")) {
        // OFF gets its own word; any other option shows apiValue divided by 1000 with integer
        // division, so 3000 reads as 3 seconds and 3500 also reads as 3.
        SettingsRow(str(R.string.buffer), trailing = {
            OptionPicker(
                options = BufferOption.entries,
                selected = buffer,
                label = { if (it == BufferOption.OFF) str(R.string.off) else str(R.string.lld_seconds, it.apiValue / 1000) },
                placeholder = notSet,
                onSelect = vm::selectBuffer,
            )
        })
    }
    SettingsSection(win("win_audio_and_subtitles")) {
        SettingsRow(
            str(R.string.enable_subtitles_by_default),
            str(R.string.if_subtitles_are_available_they_will_be_enabled_by_default),
            trailing = { SettingsSwitch(showOnStart) { vm.toggleSubtitlesEnabled(showOnStart) } },
        )
        // When neither the stored key nor the medium fallback is among the handshake's sizes,
        // selected is null.
        SettingsRow(str(R.string.subtitle_size), trailing = {
            OptionPicker(
                options = auth.subtitleSizes,
                // The account stores only the key; no size stored reads as medium.
                selected = auth.subtitleSizes.firstOrNull { it.key == (subtitle?.size ?: "medium") },
                label = { it.value },
                placeholder = notSet,
                onSelect = vm::selectSubtitleSize,
            )
        })
        // Languages match by id. The label prefers the language name, then its code, and shows an
        // empty string when both are missing.
        SettingsRow(str(R.string.preferred_subtitle_language), trailing = {
            OptionPicker(
                options = auth.subtitleLanguages,
                selected = auth.subtitleLanguages.firstOrNull { it.id == subtitle?.defaultLanguage?.id },
                label = { it.language ?: it.code.orEmpty() },
                placeholder = notSet,
                onSelect = vm::selectSubtitleLanguage,
            )
        })
        // Takes its options from the same subtitleLanguages list as the row above; it differs only
        // in reading the audio default and sending the choice to selectAudioLanguage.
        SettingsRow(str(R.string.preferred_audio_language), trailing = {
            OptionPicker(
                options = auth.subtitleLanguages,
                selected = auth.subtitleLanguages.firstOrNull { it.id == audio?.defaultLanguage?.id },
                label = { it.language ?: it.code.orEmpty() },
                placeholder = notSet,
                onSelect = vm::selectAudioLanguage,
            )
        })
    }
}

/** FAQ articles with search, and the contact form that opens a support ticket. */
@Composable
private fun SupportCenterPage() {
    // The container supplies both the extras API and the current UI language that the search
    // sends.
    val container = LocalContainer.current
    val scope = rememberCoroutineScope()
    // Starting articles at null shows the spinner until the first response; expanded holds the id
    // of the one open article, or null.
    var query by remember { mutableStateOf("") }
    var articles by remember { mutableStateOf<List<ExtrasApi.Article>?>(null) }
    var expanded by remember { mutableStateOf<String?>(null) }
    // The form fields are kept as MutableState holders rather than delegated vars, because the
    // holders themselves are passed to ContactFormSendLambda.
    val email = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    // A new query waits a moment, so typing does not send a search per key.
    LaunchedEffect(query) {
        // An empty or blank query skips the delay, so the first load, with an empty query, starts
        // at once. Changing query cancels the running effect, so only a 300 ms pause in typing
        // leads to a request.
        if (query.isNotBlank()) delay(SEARCH_DEBOUNCE_MS)
        // Any exception becomes an empty list, which shows the no-results text. articles is never
        // set back to null, so later searches keep the old list on screen until the new one
        // arrives.
        articles = runCatching { container.extrasApi.articles(container.strings.language, query) }.getOrDefault(emptyList())
    }

    // Messages are resolved during composition, so the click handler only assigns ready strings.
    val fillAll = str(R.string.please_fill_all_fields)
    val invalidEmail = str(R.string.invalid_email_address)
    val tooShort = str(R.string.message_must_be_at_least_50_characters)
    val sent = str(R.string.message_has_been_sent_successfully)
    val failed = str(R.string.request_failed_please_try_again_later)

    SettingsSection(str(R.string.support_center)) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text(win("win_search_articles")) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            colors = settingsFieldColors(),
        )
        // Only the first load shows the spinner. orEmpty is needed because a delegated var is not
        // smart-cast after the null check.
        when {
            articles == null -> Spinner(28.dp)
            articles.orEmpty().isEmpty() -> Text(str(R.string.no_results_found), color = OpusColors.textMuted, fontSize = 13.sp)
            else -> articles.orEmpty().forEach { article ->
                // One article open at a time; clicking it again closes it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(OpusColors.ink)
                        .pressable { expanded = if (expanded == article.id) null else article.id }
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A null category leaves out its line; the article body is composed only for
                    // the expanded article.
                    article.category?.let { Text(it, color = OpusColors.magentaSoft, fontSize = 11.sp) }
                    Text(article.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    if (expanded == article.id) {
                        Text(article.content, color = OpusColors.textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
                    }
                }
            }
        }
    }

    SettingsSection(win("win_contact_us")) {
        Text(str(R.string.you_can_write_down_your_problems_and_suggestions), color = OpusColors.textSecondary, fontSize = 13.sp)
        Text(
            "${str(R.string.we_will_reply_to_your_email_address)} ${str(R.string.user_support_is_only_available_in_english)}",
            color = OpusColors.textMuted,
            fontSize = 12.sp,
        )
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text(win("win_email")) },
            placeholder = { Text(str(R.string.youremailaddress_domain_com)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = settingsFieldColors(),
        )
        OutlinedTextField(
            value = message.value,
            onValueChange = { message.value = it },
            label = { Text(win("win_message")) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
            colors = settingsFieldColors(),
        )
        // An empty string means no error, and setting it back to empty hides this line.
        if (error.value.isNotEmpty()) Text(error.value, color = OpusColors.closeHover, fontSize = 12.sp)
        // The send runs in the scope tied to this composition, so leaving the page cancels it.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // While sending is true, a spinner replaces the button, so a second send cannot start.
            if (sending.value) Spinner(28.dp)
            else OpusButton(win("win_send"), onClick = {
                error.value = when {
                    email.value.isBlank() || message.value.isBlank() -> fillAll
                    !EMAIL_PATTERN.matches(email.value.trim()) -> invalidEmail
                    message.value.trim().length < MIN_MESSAGE_LENGTH -> tooShort
                    else -> ""
                }
                if (error.value.isNotEmpty()) return@OpusButton
                sending.value = true
                val send = ContactFormSendLambda(
                    container,
                    sent,
                    onSent = {
                        email.value = ""
                        message.value = ""
                    },
                    failed,
                    email,
                    message,
                    sending,
                    error,
                )
                scope.launch { send(this) }
            }, style = ButtonStyle.PRIMARY)
        }
    }
}

/**
 * Length of the pause in typing before a non-blank query is searched.
 */
private const val SEARCH_DEBOUNCE_MS = 300L
/**
 * Counted on the message after trimming.
 */
private const val MIN_MESSAGE_LENGTH = 50
private val EMAIL_PATTERN = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
