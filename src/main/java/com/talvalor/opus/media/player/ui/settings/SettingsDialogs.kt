/*
 * Holds the settings dialogs for app language, category editing, home layout and the parental PIN,
 * each drawn inside a DialogScrim and a DialogCard. Each dialog keeps its edits in remembered
 * state of its own and writes back only on a click: the language through DesktopPrefs.edit,
 * categories through saveEditedCategories, the home order through saveHomeOrder, and the PIN
 * through the extras API. The save paths share one pattern. A saving or busy flag is set before
 * work is launched in the composition's coroutine scope, and the flag is passed into or cleared by
 * that work, so repeated clicks do not start a second request while one runs.
 */
package com.talvalor.opus.media.player.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.AppStrings
import com.talvalor.opus.media.player.core.storage.DesktopPrefs
import com.talvalor.opus.media.player.models.HomeSectionConfig
import com.talvalor.opus.media.player.models.PopupType
import com.talvalor.opus.media.player.ui.LocalContainer
import com.talvalor.opus.media.player.ui.components.ButtonStyle
import com.talvalor.opus.media.player.ui.components.DialogCard
import com.talvalor.opus.media.player.ui.components.DialogScrim
import com.talvalor.opus.media.player.ui.components.OpusButton
import com.talvalor.opus.media.player.ui.components.Spinner
import com.talvalor.opus.media.player.ui.components.bool
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.home.EditHomeClearAction
import com.talvalor.opus.media.player.ui.home.HomeViewModel
import com.talvalor.opus.media.player.ui.home.saveHomeOrder
import com.talvalor.opus.media.player.ui.theme.OpusColors

import java.util.Locale

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** The language's own name, e.g. "Deutsch" for "de". */
internal fun languageName(code: String): String =
    Locale.forLanguageTag(code).let { it.getDisplayLanguage(it) }.replaceFirstChar { it.uppercase() }

/** The five bundled languages or the system's; the choice applies at the next start. */
@Composable
internal fun AppLanguageDialog(onDismiss: () -> Unit) {
    // Collected so the radio marks follow the stored choice whenever the preferences change.
    val prefs by DesktopPrefs.state.collectAsState()
    DialogScrim(onDismiss = onDismiss) {
        DialogCard(width = 400.dp) {
            Text(win("win_app_language"), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(win("win_app_language_desc"), color = OpusColors.textMuted, fontSize = 12.sp)
            // null stands for the system language.
            (listOf<String?>(null) + AppStrings.SUPPORTED).forEach { code ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .pressable {
                            // The copy replaces only appLanguage; writing null selects the system
                            // language, and the dialog closes on the same click.
                            DesktopPrefs.edit { it.copy(appLanguage = code) }
                            onDismiss()
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null, so the radio only shows the state and the surrounding row
                    // takes the press.
                    RadioButton(
                        selected = prefs.appLanguage == code,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(selectedColor = OpusColors.magenta),
                    )
                    // Each code is named in its own language; the null row gets the localized
                    // system-language label.
                    Text(code?.let(::languageName) ?: win("win_system_language"), fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * The category editor: the raw categories of the selected playlist per type, in their saved
 * order; only the types touched are pushed on save.
 */
@Composable
internal fun EditCategoriesDialog(onDismiss: () -> Unit) {
    val container = LocalContainer.current
    val scope = rememberCoroutineScope()
    // The fetch effect below is keyed on this id, so it reruns when the selected playlist changes.
    val playlistId = container.playlistManager.selectedPlaylistId
    // Created once, one list per type. The keys are the same three the tab buttons assign to type,
    // so getValue below always finds a list.
    val edited: Map<String, SnapshotStateList<JsonObject>> = remember {
        mapOf("lives" to mutableStateListOf(), "vod" to mutableStateListOf(), "series" to mutableStateListOf())
    }
    val type = remember { mutableStateOf("lives") }
    val dirty = remember { mutableStateOf(emptySet<String>()) }
    val saving = remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    // With no selected playlist the effect only clears loading, and the lists stay empty.
    LaunchedEffect(playlistId) {
        if (playlistId != null) {
            // A failed fetch leaves the lists empty, so there is nothing to save.
            val raw = runCatching { container.extrasApi.rawCategories(playlistId) }.getOrDefault(emptyMap())
            // The safe call drops types in the response beyond the three keys; each list is sorted
            // with CategoryOrderComparator before it is shown.
            raw.forEach { (t, cats) -> edited[t]?.addAll(cats.sortedWith(CategoryOrderComparator())) }
        }
        loading = false
    }
    // Resolved during composition for use inside the save coroutine.
    val saved = win("win_categories_saved")
    val failed = str(R.string.something_went_wrong)
    // Switching tabs keeps each type's edits, because all three lists stay alive in edited.
    val list = edited.getValue(type.value)

    DialogScrim(onDismiss = onDismiss) {
        DialogCard(width = 580.dp) {
            Text(win("win_edit_categories"), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("lives" to str(R.string.live_tv), "vod" to str(R.string.movies), "series" to str(R.string.series))
                    .forEach { (t, label) ->
                        OpusButton(
                            label,
                            onClick = { type.value = t },
                            style = if (type.value == t) ButtonStyle.PRIMARY else ButtonStyle.SECONDARY,
                            height = 34.dp,
                        )
                    }
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // win_visible_count is used as a format string. The count includes only rows whose
                // visible field bool reads as true, so a missing or null field counts as hidden.
                Text(
                    String.format(win("win_visible_count"), list.count { it.bool("visible") == true }),
                    modifier = Modifier.weight(1f),
                    color = OpusColors.textMuted,
                    fontSize = 12.sp,
                )
                // Every row goes through the same toggle as its switch, so the type is marked dirty.
                OpusButton(win("win_show_all"), onClick = {
                    list.indices.forEach { VisibilityToggleAction(list, it, list[it], dirty, type)(true) }
                }, style = ButtonStyle.GHOST, height = 32.dp)
                OpusButton(win("win_hide_all"), onClick = {
                    list.indices.forEach { VisibilityToggleAction(list, it, list[it], dirty, type)(false) }
                }, style = ButtonStyle.GHOST, height = 32.dp)
            }
            // The list appears once the fetch ends, whether it succeeded or failed.
            if (loading) {
                Spinner(32.dp)
            } else {
                // One row builder, made for the current type's list, serves every index.
                val row = EditCategoryItemContent(list, dirty, type)
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(360.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(OpusColors.ink),
                ) {
                    // Keys prefer _id, then category_id, and fall back to the index when both are
                    // missing. LazyColumn requires keys to be unique within the list.
                    items(
                        list.size,
                        key = ItemsIndexedKey({ i, c -> (c as JsonObject).run { str("_id") ?: str("category_id") } ?: i }, list),
                        contentType = ItemsIndexedContentType(list),
                    ) { idx -> with(row) { invoke(idx) } }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Cancel closes without sending anything, so all edits are dropped.
                OpusButton(win("win_cancel"), onDismiss, style = ButtonStyle.SECONDARY)
                OpusButton(win("win_save"), onClick = {
                    // One save at a time; saveEditedCategories clears the flag.
                    if (saving.value || playlistId == null) return@OpusButton
                    saving.value = true
                    scope.launch {
                        // Receives the dirty set, all three lists and the saving flag itself,
                        // along with both messages and onDismiss.
                        saveEditedCategories(dirty, container, saved, onDismiss, failed, edited, playlistId, saving)
                    }
                })
            }
        }
    }
}

/** The home editor: section order and visibility, and clearing the two history rails. */
@Composable
internal fun EditHomeDialog(onDismiss: () -> Unit) {
    val container = LocalContainer.current
    val scope = rememberCoroutineScope()
    // A copy of the home order, taken once when the dialog opens; later changes to homeManager
    // state do not reach it, and edits stay local until save.
    val list = remember { mutableStateListOf(*container.homeManager.state.value.homeOrder.toTypedArray()) }
    val saving = remember { mutableStateOf(false) }
    val failed = str(R.string.something_went_wrong)

    DialogScrim(onDismiss = onDismiss) {
        DialogCard(width = 520.dp) {
            Text(win("win_edit_home"), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(OpusColors.ink)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Each row gets the shared list and its own index so it can move or replace itself
                // in place.
                list.forEachIndexed { idx, section ->
                    HomeSectionRow(list, idx, section)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The clear actions run as soon as they are clicked, apart from save, and Cancel
                // does not undo them.
                OpusButton(str(R.string.clear_all_continue_watching), onClick = {
                    scope.launch { EditHomeClearAction(container, "continue")() }
                }, style = ButtonStyle.GHOST, height = 34.dp)
                OpusButton(str(R.string.clear_all_recently_watched), onClick = {
                    scope.launch { EditHomeClearAction(container, "recent")() }
                }, style = ButtonStyle.GHOST, height = 34.dp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OpusButton(win("win_cancel"), onDismiss, style = ButtonStyle.SECONDARY)
                // Orders are rewritten from 0 in list order. For example, moving the third section
                // up gives it order 1 and the former second section order 2.
                OpusButton(win("win_save"), onClick = {
                    if (saving.value) return@OpusButton
                    saving.value = true
                    // The order is the row's place in the edited list.
                    val toSave = list.mapIndexed { i, c -> c.copy(order = i) }
                    scope.launch { saveHomeOrder(container, toSave, onDismiss, failed, saving) }
                })
            }
        }
    }
}

/**
 * Shows the section's title, or its raw key when HomeViewModel.titleFor has none, dimmed while
 * hidden. The row has move arrows and a visibility switch that edit the shared list in place.
 */
@Composable
private fun HomeSectionRow(list: SnapshotStateList<HomeSectionConfig>, idx: Int, section: HomeSectionConfig) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            HomeViewModel.titleFor(section.key)?.let { str(it) } ?: section.key,
            modifier = Modifier.weight(1f),
            color = if (section.visible) Color.White else OpusColors.textMuted,
            fontSize = 13.sp,
        )
        // A move removes the section and reinserts it one place over: at idx 2, moving up does
        // removeAt(2) and then add(1, ...), which swaps it with the section at 1. The arrows are
        // disabled at the ends, so idx - 1 and idx + 1 stay in range.
        HomeArrow(Icons.Filled.KeyboardArrowUp, enabled = idx > 0) { list.add(idx - 1, list.removeAt(idx)) }
        HomeArrow(Icons.Filled.KeyboardArrowDown, enabled = idx < list.lastIndex) { list.add(idx + 1, list.removeAt(idx)) }
        // Replaces the element with a copy, so the snapshot list records the change.
        SettingsSwitch(section.visible) { list[idx] = section.copy(visible = it) }
    }
}

/**
 * A disabled arrow is drawn in the line color and gets no pressable, so it ignores clicks.
 */
@Composable
private fun HomeArrow(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    Icon(
        icon,
        contentDescription = null,
        tint = if (enabled) Color.White else OpusColors.line,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .then(if (enabled) Modifier.pressable(onClick) else Modifier),
    )
}

/**
 * Sets, changes or turns off the selected playlist's PIN. A new PIN is four digits typed twice;
 * after a success the account is fetched again so the playlist shows its lock.
 */
@Composable
internal fun ParentalPinDialog(onDismiss: () -> Unit) {
    val container = LocalContainer.current
    val scope = rememberCoroutineScope()
    val playlists by container.playlistManager.state.collectAsState()
    val playlist = playlists.selectedPlaylist
    // locked decides whether the current PIN is asked for and sent.
    val locked = playlist?.isLocked == true
    // With a PIN set, the dialog either changes it or turns it off.
    var turningOff by remember { mutableStateOf(false) }
    val current = remember { mutableStateOf("") }
    val newPin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    val fourDigits = win("win_pin_four_digits")
    val noMatch = win("win_pins_dont_match")
    val wrongPin = win("win_wrong_pin")
    val pinSet = win("win_pin_set")
    val pinRemoved = win("win_pin_removed")

    // Validation comes before the request. A locked playlist always needs a four-digit current
    // PIN. Turning off needs nothing more; otherwise the new PIN must be four digits and equal the
    // confirmation. For example, a new PIN of 123 gives the four-digits error.
    fun submit() {
        // With no selected playlist there is nothing to edit, and the click is ignored.
        val id = playlist?.playlistId ?: return
        if (busy) return
        val isPin = { s: String -> s.length == 4 && s.all(Char::isDigit) }
        error = when {
            locked && !isPin(current.value) -> fourDigits
            turningOff -> null
            !isPin(newPin.value) -> fourDigits
            newPin.value != confirm.value -> noMatch
            else -> null
        }
        if (error != null) return
        busy = true
        scope.launch {
            // Any exception reads as not done with no message, which shows the wrong-PIN text.
            val (done, message) = runCatching {
                container.extrasApi.editPlaylistPassword(
                    playlistId = id,
                    newPassword = if (turningOff) null else newPin.value,
                    currentPassword = if (locked) current.value else null,
                    remove = turningOff,
                )
            }.getOrDefault(false to null)
            // busy is cleared before either outcome is handled, so the button works again after a
            // failure.
            busy = false
            // turningOff only ever goes from false to true within this dialog, so it picks the
            // success text for the mode that was submitted.
            if (done) {
                container.uiManager.showPopup(if (turningOff) pinRemoved else pinSet, PopupType.SUCCESS)
                container.authManager.refreshAccount()
                onDismiss()
            } else {
                error = message ?: wrongPin
            }
        }
    }

    DialogScrim(onDismiss = onDismiss) {
        DialogCard(width = 420.dp) {
            Text(
                if (locked) win("win_change_pin") else win("win_parental_control"),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(win("win_parental_desc"), color = OpusColors.textMuted, fontSize = 12.sp)
            // The fields follow the mode: the current PIN only when locked, the new pair unless
            // turning off.
            if (locked) PinField(win("win_current_pin"), current)
            if (!turningOff) {
                PinField(win("win_new_pin"), newPin)
                PinField(win("win_confirm_pin"), confirm)
            }
            error?.let { Text(it, color = OpusColors.closeHover, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OpusButton(win("win_cancel"), onDismiss, style = ButtonStyle.SECONDARY)
                // Once turning off is chosen, both this button's label and the checks in submit
                // switch to that mode.
                OpusButton(if (turningOff) win("win_turn_off_pin") else win("win_save"), ::submit)
            }
            // Offered only for a locked playlist and only until it is chosen; choosing it also
            // clears any shown error.
            if (locked && !turningOff) {
                OpusButton(win("win_turn_off_pin"), onClick = {
                    turningOff = true
                    error = null
                }, style = ButtonStyle.GHOST, height = 32.dp)
            }
        }
    }
}

/**
 * The filter in onValueChange keeps only the first four digits of any input, pasted text included,
 * so 12-34-56 becomes 1234.
 */
@Composable
private fun PinField(label: String, state: MutableState<String>) {
    OutlinedTextField(
        value = state.value,
        // Digits only, at most four.
        onValueChange = { v -> state.value = v.filter(Char::isDigit).take(4) },
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        colors = settingsFieldColors(),
    )
}
