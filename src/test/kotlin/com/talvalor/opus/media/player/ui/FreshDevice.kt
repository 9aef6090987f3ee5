/*
 * A JUnit rule that runs each test on devices the server has not seen and then undoes what the
 * test did. before snapshots every file in the app's data directory. container wipes those files,
 * so the next AppContainer starts without an id, preferences or token, and records its device id.
 * link and unlink pair or drop extra devices through another container's AuthApi without
 * disturbing that container's token. after unlinks every recorded id first, then deletes the data
 * files and writes the snapshot back.
 */
package com.talvalor.opus.media.player.ui

import com.talvalor.opus.media.player.AppContainer
import com.talvalor.opus.media.player.TestStandIn
import com.talvalor.opus.media.player.core.AppPaths
import com.talvalor.opus.media.player.models.Account
import com.talvalor.opus.media.player.services.api.AuthApi
import com.talvalor.opus.media.player.stores.onMain
import java.io.File
import java.util.UUID
import kotlin.test.assertTrue
import org.junit.rules.ExternalResource

/**
 * Each test runs as devices the stand-in has never seen. The app's files (device id, preferences,
 * token) are set aside before the test and put back after it, and every device the test linked to
 * the seeded account is unlinked again, so tests neither see nor leave pairings.
 */
internal class FreshDevice : ExternalResource() {
    /**
     * Resolved only on first use, after TestStandIn.server has been read.
     */
    private val dir: File by lazy { TestStandIn.server; AppPaths.dataDir }
    private var saved = emptyMap<File, ByteArray>()
    /**
     * Device ids to unlink in after; link adds an id before its first handshake, so a test that
     * fails halfway still gets cleaned up.
     */
    private val linked = mutableListOf<String>()

    /**
     * Plain files only; listFiles returns null for a missing directory, and the !! then throws.
     */
    private fun files() = dir.listFiles()!!.filter { it.isFile }

    override fun before() {
        saved = files().associateWith { it.readBytes() }
    }

    override fun after() {
        // A fresh container built on the test's own files does the unlinking, before those files
        // are swapped for the snapshot.
        onMain { AppContainer().let { via -> linked.forEach { unlink(via, it) } } }
        files().forEach { it.delete() }
        saved.forEach { (file, bytes) -> file.writeBytes(bytes) }
    }

    /** A container on a device with no id, preferences or token yet. */
    fun container(): AppContainer {
        files().forEach { it.delete() }
        return AppContainer().also { linked += it.device.id; it.preferences }
    }

    /** Links a new device to the seeded account through [via]'s API, keeping [via]'s own token. */
    suspend fun link(via: AppContainer, id: String = UUID.randomUUID().toString()): Account = via.keepingToken {
        linked += id
        handshake(id, null)
        assertTrue(TestStandIn.server.pair(tvCode().code!!))
        handshake(id, handshakeTV(id).masterId!!).account!!
    }

    /** Unlinks [id] from the seeded account if it is linked there. */
    suspend fun unlink(via: AppContainer, id: String) = via.keepingToken {
        // Only a non-null master id means the device is linked; a handshake as that device
        // followed by logout then drops it.
        handshakeTV(id).masterId?.let { handshake(id, it); logout() }
    }

    /** Unlinks the desktops earlier tests left on the seeded account (not the JVM's usual device), so one more fits. */
    suspend fun makeRoom(via: AppContainer) {
        // The JVM's usual device id is read from the snapshot taken in before, so a wipe by
        // container() cannot lose it.
        val usual = saved[File(dir, "device-id")]?.decodeToString()
        // Linking one new device returns the account's device list, and every other "windows"
        // device except the usual one is unlinked. The new device stays linked until after()
        // removes it.
        link(via).devices.filter { it.platform == "windows" && it.deviceId != usual }.forEach { unlink(via, it.deviceId) }
    }

    private suspend fun <T> AppContainer.keepingToken(block: suspend AuthApi.() -> T): T {
        val own = tokenStore.getToken()
        try {
            return authApi.block()
        } finally {
            // Puts back the container's own token, or deletes the token if there was none, because
            // the handshakes inside block act for other device ids.
            if (own == null) tokenStore.deleteToken() else tokenStore.saveToken(own)
        }
    }

    /**
     * Fixed device details; the platform "windows" is what makeRoom filters on.
     */
    private suspend fun AuthApi.handshake(id: String, masterId: String?) =
        handshake(id, "windows", "PC", "Test PC", "US", masterId, "en", "10", "test")
}
