package com.talvalor.opus.media.player.core

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.storage.DesktopPrefs
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.text.Charsets

/**
 * Strings loaded at runtime from the classpath resource strings/<lang>.json.
 * The language follows the user's preference, then the system locale, then
 * English; keys missing from it fall back to English, then to the key itself.
 */
@Singleton
class AppStrings @Inject constructor() {

    /** The resolved language code ("en", "tr", "de", "fr", "nl"). */
    val language: String =
        DesktopPrefs.value.appLanguage?.takeIf { it in SUPPORTED }
            ?: Locale.getDefault().language.takeIf { it in SUPPORTED }
            ?: "en"

    private val primary: Map<String, String> = load(language)
    /**
     * For English, both maps are the same, so the file is read once.
     */
    private val fallback: Map<String, String> = if (language == "en") primary else load("en")

    fun text(key: String): String = primary[key] ?: fallback[key] ?: key

    operator fun get(id: Int): String = text(R.stringNames.getOrElse(id) { "" })

    operator fun get(id: Int, vararg args: Any?): String =
        try {
            // An unknown id, a bad format string or mismatched arguments throw here; the fallback
            // returns the unformatted text.
            String.format(text(R.stringNames[id]), *args)
        } catch (e: Throwable) {
            get(id)
        }

    private fun load(lang: String): Map<String, String> {
        val stream = AppStrings::class.java.classLoader
            .getResourceAsStream("strings/$lang.json") ?: return emptyMap()
        return stream.use {
            // A root that is not an object, or a non-primitive value, throws and fails
            // construction.
            val root = Json.parseToJsonElement(it.readBytes().toString(Charsets.UTF_8)) as JsonObject
            root.mapValues { (_, v) -> v.jsonPrimitive.content }
        }
    }

    companion object {
        /**
         * A system locale outside this set resolves to English.
         */
        val SUPPORTED: Set<String> = setOf("en", "tr", "de", "fr", "nl")
    }
}
