/*
 * Keeps search text and results in a StateFlow and queries the content API for the selected
 * playlist after typing pauses for a debounce delay. Each setText call creates a fresh UUID token,
 * and a search applies its outcome only if its token is still the latest, so superseded responses
 * are dropped. Results merge lives, series and vod items, fill in missing stream types and remove
 * duplicates.
 */
package com.talvalor.opus.media.player.stores.content

import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.services.api.ContentApi
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Singleton
class SearchManager @Inject constructor(
    private val api: ContentApi,
    private val playlistManager: dagger.Lazy<PlaylistManager>,
) {
    private companion object {
        const val DEBOUNCE_MILLIS = 400L
    }

    data class State(
        val text: String = "",
        val results: List<Channel> = emptyList(),
        val typing: Boolean = false,
        val searching: Boolean = false,
    )

    /**
     * Main.immediate keeps token checks and state writes on the main thread, and SupervisorJob
     * stops one failed launch from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private var debounceJob: Job? = null
    private var latestSearchToken = UUID.randomUUID()

    fun setText(value: String) {
        // Unchanged text returns early, so a pending debounce is not restarted.
        if (_state.value.text == value) return
        val token = UUID.randomUUID()
        latestSearchToken = token
        debounceJob?.cancel()
        // Blank text resets to a fresh State, and the new token already makes any running search
        // stale.
        if (value.isBlank()) {
            _state.value = State(text = value)
            return
        }
        _state.update { it.copy(text = value, typing = true) }
        debounceJob = scope.launch {
            delay(DEBOUNCE_MILLIS)
            searchNow(token = token)
        }
    }

    suspend fun searchNow(token: UUID? = null) {
        // Without a token, as in a manual search, the latest token is used, so this first check
        // passes.
        val expectedToken = token ?: latestSearchToken
        if (expectedToken != latestSearchToken) return
        val playlistId = playlistManager.get().selectedPlaylistId
        val query = _state.value.text.trim()
        if (playlistId == null || query.isEmpty()) {
            if (expectedToken == latestSearchToken) clearResults()
            return
        }
        _state.update { it.copy(searching = true) }
        val response = try {
            api.search(playlistId, query)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        // The text may have changed during the network call, and a newer token means this response
        // must not overwrite state.
        if (expectedToken != latestSearchToken) return
        if (response == null) {
            clearResults()
            return
        }
        val data = response.data
        val lives = (data?.lives ?: emptyList())
            .map { it.copy(streamType = it.streamType ?: "live") }
        val vod = (data?.vod ?: emptyList())
            .map { it.copy(streamType = it.streamType ?: "movie") }
        val series = (data?.series ?: emptyList())
            .map { it.copy(streamType = it.streamType ?: "series") }
        // The key is the stream type plus streamId, else name, else id. For example, two live
        // items with streamId 5 collapse to the first one, while a movie with streamId 5 is kept.
        val results = (lives + series + vod).distinctBy {
            val streamType = it.streamType ?: ""
            val identifier = it.streamId ?: it.name ?: it.id
            "${streamType}_${identifier}"
        }
        _state.update {
            it.copy(results = results, typing = false, searching = false)
        }
    }

    private fun clearResults() {
        _state.update {
            it.copy(results = emptyList(), typing = false, searching = false)
        }
    }

    /**
     * The new token makes any in-flight search discard its response.
     */
    fun resetSearchStore() {
        debounceJob?.cancel()
        latestSearchToken = UUID.randomUUID()
        _state.value = State()
    }
}
