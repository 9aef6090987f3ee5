/*
 * Holds app settings as one immutable snapshot in a state flow, loaded from a JSON file when the
 * singleton is built. Readers observe per-field flows or read the current snapshot; writers go
 * through edit, which swaps the snapshot and rewrites the whole file.
 */
package com.talvalor.opus.media.player.core.storage

import com.talvalor.opus.media.player.core.AppPaths
import com.talvalor.opus.media.player.core.Log
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * App preferences — stored as JSON in the `preferences.json` file.
 */
@Singleton
class AppPreferences @Inject constructor() {

    /**
     * Every field has a default, so a file missing some keys still decodes.
     */
    @Serializable
    private data class Values(
        val masterId: String? = null,
        val openCount: Int = 0,
        val rateAsk: String? = null,
        val restore: Boolean = false,
        val didCompleteOnboarding: Boolean = false,
        val didMigrateFromRN: Boolean = false,
    )

    private val file = File(AppPaths.dataDir, "preferences.json")
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * read() runs during construction, so file and json must be declared above this line.
     */
    private val state = MutableStateFlow(read())

    /**
     * Each flow re-emits whenever any field changes, even if its own value is the same.
     */
    val masterId: Flow<String?> = state.map { it.masterId }
    val openCount: Flow<Int> = state.map { it.openCount }
    val rateAsk: Flow<String?> = state.map { it.rateAsk }
    val restore: Flow<Boolean> = state.map { it.restore }
    val didCompleteOnboarding: Flow<Boolean> = state.map { it.didCompleteOnboarding }

    // The migration always counts as completed; the stored value is not read.
    val didMigrateFromRN: Flow<Boolean> = state.map { true }

    suspend fun masterId(): String? = state.value.masterId
    suspend fun openCount(): Int = state.value.openCount
    suspend fun didCompleteOnboarding(): Boolean = state.value.didCompleteOnboarding

    suspend fun setMasterId(value: String?) = edit { it.copy(masterId = value) }
    suspend fun setOpenCount(value: Int) = edit { it.copy(openCount = value) }
    suspend fun setRateAsk(value: String?) = edit { it.copy(rateAsk = value) }
    suspend fun setRestore(value: Boolean) = edit { it.copy(restore = value) }
    suspend fun setDidCompleteOnboarding(value: Boolean) =
        edit { it.copy(didCompleteOnboarding = value) }

    // The value is not saved.
    suspend fun setDidMigrateFromRN(value: Boolean) {}

    /**
     * Synchronized keeps two concurrent edits from losing each other's change and keeps file
     * writes in the same order as state changes.
     */
    @Synchronized
    private fun edit(block: (Values) -> Values) {
        val next = block(state.value)
        state.value = next
        // State is updated first, so after a failed write memory and file differ until the next
        // successful edit.
        runCatching { file.writeText(json.encodeToString(Values.serializer(), next)) }
            .onFailure { Log.e("AppPreferences", "yazılamadı", it) }
    }

    /**
     * A missing file, a failed read or invalid JSON all yield the defaults.
     */
    private fun read(): Values = runCatching {
        if (file.isFile) json.decodeFromString(Values.serializer(), file.readText()) else Values()
    }.getOrElse { Values() }
}
