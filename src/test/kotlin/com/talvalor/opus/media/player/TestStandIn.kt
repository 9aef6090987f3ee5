/*
 * Starts one StandInServer lazily, on the first read of server, and sets the system properties
 * that point the app at it before anyone gets the server.
 */
package com.talvalor.opus.media.player

import com.talvalor.opus.media.player.stubs.StandInServer

/**
 * One stand-in server per test JVM. BuildConfig reads its addresses once, so the properties are
 * set here before any test touches it; the app's files go to a fresh home, not the user's.
 */
object TestStandIn {
    val server: StandInServer by lazy {
        StandInServer().start().also {
            System.setProperty("user.home", kotlin.io.path.createTempDirectory("opus-home").toString())
            // Set only after start() returns, because the addresses come from the running server.
            System.setProperty("opus.apiBaseUrl", it.apiBaseUrl)
            System.setProperty("opus.supportApiUrl", it.supportUrl)
            System.setProperty("opus.qrLinkBaseUrl", it.qrLinkBaseUrl)
        }
    }
}
