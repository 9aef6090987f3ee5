/*
 * Shares fetched announcements through a flow and saves read ids to preferences.
 */
package com.talvalor.opus.media.player.ui.notifications

import com.talvalor.opus.media.player.core.storage.DesktopPrefs
import com.talvalor.opus.media.player.services.ExtrasApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Announcements {
    private val _items = MutableStateFlow<List<ExtrasApi.Announcement>>(emptyList())
    val items: StateFlow<List<ExtrasApi.Announcement>> = _items.asStateFlow()

    suspend fun refresh(api: ExtrasApi, lang: String) {
        // A failed fetch is ignored, keeping the previous list.
        runCatching { api.announcements(lang) }.onSuccess { _items.value = it }
    }

    fun markRead(ids: Collection<String>) {
        // Duplicates keep their first position; past 500 ids, the oldest are dropped.
        DesktopPrefs.edit { it.copy(readAnnouncements = (it.readAnnouncements + ids).distinct().takeLast(500)) }
    }
}
