/*
 * Port: first numeric argument, else opus.standin.port, else 8790; without --app the main thread
 * joins itself, blocking until the process is killed.
 */
package com.talvalor.opus.media.player.stubs

import kotlin.system.exitProcess

/*
 * Starts the stand-in for a manual run (see README): the backend, support-ticket service, IPTV
 * provider and phone pairing step on 127.0.0.1, seeded from stubs/seed.json. With --app it also
 * opens the app in this process, pointed at the stand-in through the opus.* settings.
 */
fun main(args: Array<String>) {
    val port = args.firstNotNullOfOrNull { it.toIntOrNull() }
        ?: System.getProperty("opus.standin.port")?.toIntOrNull() ?: 8790
    val server = StandInServer().start(port)
    println("Stand-in listening on ${server.baseUrl}")
    println("Start the app with:")
    println("  -Dopus.apiBaseUrl=${server.apiBaseUrl} -Dopus.supportApiUrl=${server.supportUrl} -Dopus.qrLinkBaseUrl=${server.qrLinkBaseUrl}")
    println("Pair the code the app shows (the phone's step):")
    println("  curl -X POST '${server.baseUrl}standin/pair?code=CODE'")
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    if ("--app" in args) {
        System.setProperty("opus.apiBaseUrl", server.apiBaseUrl)
        System.setProperty("opus.supportApiUrl", server.supportUrl)
        System.setProperty("opus.qrLinkBaseUrl", server.qrLinkBaseUrl)
        // The app's main returns when its window is closed.
        com.talvalor.opus.media.player.main()
        exitProcess(0)
    }
    Thread.currentThread().join()
}
