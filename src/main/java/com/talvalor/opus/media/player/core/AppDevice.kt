/*
 * Reports identifying facts about the running machine and packs them into a QR sign-in link. The
 * ID, model and name come from registry lookups, environment and locale, and qrLoginURL serializes
 * them to JSON, then base64-encodes and percent-encodes it as one query value. id and model are
 * computed once on first access, while name, platformVersion, region and language are reread on
 * each access. Off Windows every registry read returns null, so the ID comes from the stored file
 * and the model from its fallback text.
 */
package com.talvalor.opus.media.player.core

import com.talvalor.opus.media.player.BuildConfig
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Windows device identity. The ID is a lowercase hex digest of [ID_BYTES] bytes
 * derived from the machine GUID, falling back to a random ID stored in the data dir.
 */
@Singleton
class AppDevice @Inject constructor() {
    private val isWindows: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows")

    val platform: String = BuildConfig.PLATFORM

    /**
     * Computed once, so the ID stays fixed for this instance even if the registry or file changes
     * later.
     */
    val id: String by lazy { machineGuidHash() ?: storedFallbackId() }

    val model: String by lazy {
        // The BIOS placeholder "System Product Name" counts as absent, as does a blank value,
        // giving "Windows PC".
        registry("HARDWARE\\DESCRIPTION\\System\\BIOS", "SystemProductName")
            ?.takeIf { it.isNotBlank() && !it.equals("System Product Name", ignoreCase = true) }
            ?: "Windows PC"
    }

    val appVersion: String = BuildConfig.VERSION_NAME

    /**
     * Falls back to model when COMPUTERNAME is unset or blank.
     */
    val name: String get() = System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() } ?: model

    val platformVersion: String get() = System.getProperty("os.version") ?: ""

    val region: String get() = Locale.getDefault().country.ifEmpty { "US" }

    val language: String get() = Locale.getDefault().language.ifEmpty { "en" }

    /** QR install payload: base64-encoded JSON under `key=`, percent-encoded for the query. */
    val qrLoginURL: String get() {
        val payload = QrInstallPayload(
            "install",
            QrInstallPayload.Data(id, appVersion, platformVersion, platform, name),
        )
        val json = Json.encodeToString(QrInstallPayload.serializer(), payload)
        val encoded = Base64.getEncoder().encodeToString(json.toByteArray(Charsets.UTF_8))
        return "${BuildConfig.QR_LINK_BASE_URL}?key=${URLEncoder.encode(encoded, Charsets.UTF_8)}"
    }

    @Serializable
    private data class QrInstallPayload(
        val type: String,
        val data: Data,
    ) {
        @Serializable
        data class Data(
            @SerialName("device_id") val deviceId: String,
            val appVersion: String,
            val platformVersion: String,
            val platform: String,
            val deviceName: String,
        )
    }

    private fun machineGuidHash(): String? {
        val guid = registry("SOFTWARE\\Microsoft\\Cryptography", "MachineGuid") ?: return null
        // Prefixing the GUID keeps the digest from matching a plain hash of the raw GUID.
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("opus-windows:$guid".toByteArray(Charsets.UTF_8))
        // Keeps the first 16 of the 32 digest bytes, each as two hex digits (byte 0x0a becomes
        // "0a"), for 32 characters.
        return bytes.take(ID_BYTES).joinToString("") { "%02x".format(it) }
    }

    private fun storedFallbackId(): String {
        val file = File(AppPaths.dataDir, "device-id")
        // An unreadable, empty or whitespace-only file falls through to a fresh ID.
        runCatching { file.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        // A UUID without hyphens is also 32 hex characters, matching the hash form's length.
        val generated = UUID.randomUUID().toString().replace("-", "")
        // Persisting is best effort; a failed write still returns the generated ID.
        runCatching { file.writeText(generated) }
        return generated
    }

    private fun registry(path: String, value: String): String? {
        if (!isWindows) return null
        // Any lookup failure, such as a missing key, becomes null so callers take their fallbacks.
        return runCatching {
            Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, path, value)
        }.getOrNull()
    }

    private companion object {
        /** Device ID is the lowercase hex digest of this many bytes (2x length in chars). */
        const val ID_BYTES = 16
    }
}
