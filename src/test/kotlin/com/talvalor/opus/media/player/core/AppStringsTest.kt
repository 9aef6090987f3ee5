/*
 * Checks how AppStrings picks its language and falls back on missing or bad input. withLanguage
 * swaps the in-memory DesktopPrefs state and the JVM default locale around each construction, then
 * restores both so tests don't leak settings into each other. The last test loads a second copy of
 * the AppStrings class through its own class loader, so that copy reads partial string files
 * instead of the packaged ones.
 */
package com.talvalor.opus.media.player.core

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.core.storage.DesktopPrefs
import java.util.Locale
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Test

class AppStringsTest {
    // The language is set in memory only, so the user's prefs file is never written.
    @Suppress("UNCHECKED_CAST")
    private val prefs = DesktopPrefs::class.java.getDeclaredField("_state")
        .apply { isAccessible = true }.get(null) as MutableStateFlow<DesktopPrefs.Data>

    private fun <T> withLanguage(pref: String?, locale: Locale, block: () -> T): T {
        val saved = prefs.value
        val savedLocale = Locale.getDefault()
        // AppStrings is built inside block, so it sees this language and locale; the finally
        // restores both even when block throws.
        prefs.value = saved.copy(appLanguage = pref)
        Locale.setDefault(locale)
        try {
            return block()
        } finally {
            prefs.value = saved
            Locale.setDefault(savedLocale)
        }
    }

    @Test
    fun languageFollowsPreferenceThenLocaleThenEnglish() {
        val de = withLanguage("de", Locale.FRANCE) { AppStrings() }
        assertEquals("de", de.language)
        assertEquals("Weiter S1 E2", de[R.string.continue_s_e, 1, 2])
        // An unknown preference ("xx") falls through to the locale's language, and with no
        // preference the Japanese locale ends in English.
        assertEquals("fr", withLanguage("xx", Locale.FRANCE) { AppStrings() }.language)
        assertEquals("en", withLanguage(null, Locale.JAPAN) { AppStrings() }.language)
    }

    @Test
    fun formatFallsBackToUnformattedTextThenEmpty() {
        val en = withLanguage("en", Locale.US) { AppStrings() }
        assertEquals("Continue S1 E2", en[R.string.continue_s_e, 1, 2])
        // Too few arguments: the text comes back unformatted.
        assertEquals("Continue S%s E%s", en[R.string.continue_s_e, 1])
        // An id outside the table reads as the empty key.
        assertEquals("", en[-1, 1])
    }

    @Test
    fun missingKeyFallsBackToEnglishThenToKey() {
        // Every shipped language has every key, so AppStrings is loaded again from a class loader
        // that serves partial string files.
        val files = mapOf(
            "strings/de.json" to """{"both":"de"}""",
            "strings/en.json" to """{"both":"en","only_en":"en"}""",
        )
        val name = AppStrings::class.java.name
        val parent = AppStrings::class.java.classLoader
        val loader = object : ClassLoader(parent) {
            override fun loadClass(n: String, resolve: Boolean): Class<*> =
                if (n != name) super.loadClass(n, resolve) else synchronized(getClassLoadingLock(n)) {
                    // findLoadedClass keeps a repeated request for the name from defining the
                    // class twice.
                    findLoadedClass(n) ?: parent.getResourceAsStream(n.replace('.', '/') + ".class")!!
                        .readBytes().let { defineClass(n, it, 0, it.size) }
                }

            override fun getResourceAsStream(n: String) = files[n]?.byteInputStream() ?: super.getResourceAsStream(n)
        }
        val cls = loader.loadClass(name)
        val strings = withLanguage("de", Locale.US) { cls.getConstructor().newInstance() }
        val text = { key: String -> cls.getMethod("text", String::class.java).invoke(strings, key) }
        // A key found only in en.json falls back to English, and a key in neither file comes back
        // as the key itself.
        assertEquals(listOf("de", "en", "missing"), listOf(text("both"), text("only_en"), text("missing")))
    }
}
