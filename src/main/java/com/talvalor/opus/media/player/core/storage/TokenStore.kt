/*
 * Persists one token in a single file under the app data directory, tagged with a prefix that
 * tells getToken how to decode it. saveToken tries DPAPI only on Windows and falls back to the
 * plain prefix when protect returns null. getToken dispatches on that prefix, and deleteToken
 * removes the file. All three lock the instance, so calls on the injected singleton never
 * interleave.
 */
package com.talvalor.opus.media.player.core.storage

import com.talvalor.opus.media.player.core.AppPaths
import com.talvalor.opus.media.player.core.Log
import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.io.IOException
import java.util.Base64
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Encrypted token store.
 *
 * File format:
 *  - `dpapi:<base64>` → token encrypted with Windows **DPAPI**, base64.
 *  - `plain:<no b64>` → plain text if DPAPI is unavailable (not Windows, or encryption failed).
 *
 * Methods are synchronized.
 */
@Singleton
class TokenStore @Inject constructor() {
    private val file = File(AppPaths.dataDir, FILE_NAME)
    /**
     * A missing os.name becomes an empty string and is treated as non-Windows.
     */
    private val isWindows = System.getProperty("os.name").orEmpty().startsWith("Windows")

    @Synchronized
    fun saveToken(token: String) {
        // blob is null off Windows, or on Windows when protect failed; both cases store plain
        // text.
        val blob = if (isWindows) protect(token)?.let { PREFIX_DPAPI + it } else null
        val content = blob ?: (PREFIX_PLAIN + token)
        try { file.writeText(content, Charsets.UTF_8) }
        catch (e: IOException) { Log.e(TAG, "token yazılamadı", e) }
    }

    /** The stored token (null if none). A corrupt/unknown blob also returns null. */
    @Synchronized
    fun getToken(): String? {
        val raw = try {
            // This return leaves getToken with null when no file exists, without logging.
            if (!file.isFile) return null
            file.readText(Charsets.UTF_8)
        } catch (e: IOException) {
            Log.e(TAG, "token okunamadı", e); return null
        }
        return when {
            // "dpapi:QUJD" calls unprotect("QUJD"); a decode or decrypt failure yields null.
            raw.startsWith(PREFIX_DPAPI) -> unprotect(raw.removePrefix(PREFIX_DPAPI))
            // The rest is returned unchanged, so "plain:" alone yields an empty string rather than
            // null.
            raw.startsWith(PREFIX_PLAIN) -> raw.removePrefix(PREFIX_PLAIN)
            else -> null
        }
    }

    /**
     * The delete result is ignored, so a missing file is a silent no-op.
     */
    @Synchronized
    fun deleteToken() { file.delete() }

    private fun protect(plain: String): String? = runCatching {
        Base64.getEncoder().encodeToString(
            Crypt32Util.cryptProtectData(plain.toByteArray(Charsets.UTF_8))
        )
    }.onFailure { Log.w(TAG, "DPAPI şifreleme başarısız", it) }.getOrNull()

    private fun unprotect(encoded: String): String? = runCatching {
        // Invalid base64 throws IllegalArgumentException, which runCatching turns into null.
        val bytes = Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(encoded))
        String(bytes, Charsets.UTF_8)
    }.onFailure { Log.w(TAG, "DPAPI çözme başarısız", it) }.getOrNull()

    private companion object {
        const val TAG = "TokenStore"
        const val FILE_NAME = "token.dat"
        const val PREFIX_DPAPI = "dpapi:"
        const val PREFIX_PLAIN = "plain:"
    }
}
