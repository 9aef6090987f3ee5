/*
 * Keeps desktop preferences in memory as a StateFlow and mirrors them to a JSON file in the app
 * data directory. The file is read once, when the object is first used, and any failure there
 * yields default values. Each edit first applies the change to the state, then rewrites the whole
 * Data through a temporary file and a rename.
 */
package com.talvalor.opus.media.player.core.storage

import com.talvalor.opus.media.player.core.AppPaths
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object DesktopPrefs {
    @Serializable
    data class Data(
        val readAnnouncements: List<String> = emptyList(),
        val whatsNewSeen: String? = null,
        val aspectRatio: String = "auto",
        val hardwareDecoding: Boolean = true,
        val appLanguage: String? = null,
    )

    private val file: File get() = File(AppPaths.dataDir, "desktop.json")
    /**
     * ignoreUnknownKeys lets a file with extra keys still load; encodeDefaults writes every field,
     * even ones still at their defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * read() runs only at object initialization, so later outside changes to the file are not
     * picked up.
     */
    private val _state = MutableStateFlow(read())

    val state: StateFlow<Data> = _state.asStateFlow()
    val value: Data get() = _state.value

    /** Updates the state and writes it to the file; write errors are swallowed. */
    fun edit(change: (Data) -> Data) {
        // update may call change more than once under contention, so change should have no side
        // effects.
        _state.update(change)
        runCatching {
            val target = file
            val temp = File(target.parentFile, target.name + ".tmp")
            // Serializes the current state, which may already include another thread's edit.
            temp.writeText(json.encodeToString(Data.serializer(), _state.value))
            // renameTo is platform-dependent and can fail, for example when the target exists; the
            // fallback copies the text into the target and removes the temp file.
            if (!temp.renameTo(target)) {
                target.writeText(temp.readText())
                temp.delete()
            }
        }
    }

    /**
     * A missing file or malformed JSON both give Data() with all defaults.
     */
    private fun read(): Data =
        runCatching { json.decodeFromString(Data.serializer(), file.readText()) }
            .getOrDefault(Data())
}
