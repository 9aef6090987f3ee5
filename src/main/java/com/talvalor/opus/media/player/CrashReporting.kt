package com.talvalor.opus.media.player

import com.talvalor.opus.media.player.core.AppDevice
import com.talvalor.opus.media.player.core.AppPaths
import com.talvalor.opus.media.player.core.Log
import io.sentry.Attachment
import io.sentry.Breadcrumb
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message
import io.sentry.protocol.User
import java.io.File
import sun.misc.Unsafe

/**
 * Crash reporting with Sentry. URLs in the text of sent events and breadcrumbs
 * are narrowed before they go out (see [scrubText]).
 */
object CrashReporting {

    @Suppress("SpellCheckingInspection")
    private const val DSN =
        "https://PUBLIC_KEY@o0.ingest.us.sentry.io/0"

    /**
     * Directory for crash logs and the Sentry cache — see [reportPreviousNativeCrashes].
     */
    val crashDir: File by lazy { File(AppPaths.dataDir, "crash").also { it.mkdirs() } }

    /** Starts Sentry; does nothing in the "dev" build. */
    fun init() {
        if (BuildConfig.VERSION_NAME == "dev") return
        runCatching {
            Sentry.init { opts ->
                opts.dsn = DSN
                opts.release = "opus-windows@${BuildConfig.VERSION_NAME}"
                opts.environment = if (BuildConfig.DEBUG) "debug" else "production"
                opts.isSendDefaultPii = false
                opts.isAttachServerName = false
                // Events that could not be sent are cached here.
                opts.cacheDirPath = File(crashDir, "sentry-cache").absolutePath
                opts.maxCacheItems = 50
                opts.maxBreadcrumbs = 50
                opts.isDebug = System.getProperty("opus.sentryTest") == "true"
                opts.setBeforeSend { event, _ -> scrub(event) }
                opts.setBeforeBreadcrumb { crumb, _ -> scrub(crumb) }
            }
            Sentry.setUser(User().apply { id = AppDevice().id })
            Sentry.setTag("os", System.getProperty("os.name") ?: "")
            Sentry.setTag("os.version", System.getProperty("os.version") ?: "")

            // This is set only after Sentry.init succeeds. Until then, report() returns early
            // because Sentry is not enabled.
            Log.errorReporter = ::report // so silent errors go to Sentry too
            reportPreviousNativeCrashes()
            if (System.getProperty("opus.sentryTest") == "true") {
                Sentry.captureMessage("Sentry deneme olayı (${BuildConfig.VERSION_NAME})")
            }
        }.onFailure { System.err.println("Sentry başlatılamadı: ${it.message}") }
        // This runs outside runCatching, so the test crash is still scheduled when Sentry fails to
        // start. It never runs in the "dev" build.
        scheduleCrashTest(System.getProperty("opus.crashTest"))
    }

    /**
     * If `opus.crashTest` is "java" or "native", triggers a test crash after 10 seconds.
     */
    private fun scheduleCrashTest(mode: String?) {
        if (mode != "java" && mode != "native") return
        val thr = Thread({
            Thread.sleep(10_000)
            when (mode) {
                "java" -> throw IllegalStateException("Opus crash testi (java, ${BuildConfig.VERSION_NAME})")
                "native" -> {
                    val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe")
                        .apply { isAccessible = true }.get(null) as Unsafe
                    unsafe.putAddress(0, 0) // HotSpot writes hs_err_pid*.log -> reportPreviousNativeCrashes reports it on the next start
                }
            }
        }, "opus-crash-test")
        // As a daemon thread it does not keep the process alive if the app exits within the 10
        // seconds.
        thr.isDaemon = true
        thr.start()
    }

    fun report(tag: String, message: String, error: Throwable?) {
        if (!Sentry.isEnabled()) return
        val event = SentryEvent(error).apply {
            level = SentryLevel.ERROR
            logger = tag
            this.message = Message().apply { formatted = message }
        }
        Sentry.captureEvent(event)
    }

    fun breadcrumb(category: String, message: String) {
        if (!Sentry.isEnabled()) return
        Sentry.addBreadcrumb(Breadcrumb().apply {
            this.category = category
            this.message = message
        })
    }

    /**
     * Reports the newest three `hs_err_pid*.log` files left from previous sessions
     * as attachments, then deletes all of these files.
     */
    private fun reportPreviousNativeCrashes() {
        val files = crashDir.listFiles { f -> f.name.startsWith("hs_err_pid") && f.name.endsWith(".log") }.orEmpty()
        // Ascending by modification time, so takeLast(3) keeps the three newest logs.
        val logs = files.sortedBy { it.lastModified() }.takeLast(3)
        logs.forEach { file ->
            runCatching {
                // Scrubbed once up front, so both the message and the attachment carry the reduced
                // URLs.
                val content = scrubText(file.readText())
                // The top frame is the line after "# Problematic frame:" with its leading "#"
                // removed. It is null when the marker is missing or is the last line, and the file
                // name is used instead.
                val top = content.lineSequence()
                    .dropWhile { !it.startsWith("# Problematic frame:") }
                    .drop(1).firstOrNull()?.removePrefix("#")?.trim()
                val event = SentryEvent().apply {
                    level = SentryLevel.FATAL
                    this.logger = "native"
                    this.message = Message().apply { formatted = "Native çökme (önceki oturum): ${top ?: file.name}" }
                    setTag("crash.kind", "native")
                    // Tag crashes originating in libvlc separately.
                    if (top?.contains("libvlc", ignoreCase = true) == true) setTag("crash.module", "libvlc")
                }
                val hint = Hint.withAttachment(Attachment(content.toByteArray(), "hs_err.log", "text/plain"))
                Sentry.captureEvent(event, hint)
            }
        }
        // Every matching log is deleted, including older ones beyond the newest three and ones
        // whose capture failed, so a crash log is never sent twice but may not be sent at all.
        files.forEach { runCatching { it.delete() } } // report each log at most once
    }

    // --- Event scrubbing ------------------------------------------------------

    private fun scrub(event: SentryEvent): SentryEvent {
        event.message?.apply {
            message = message?.let(::scrubText)
            formatted = formatted?.let(::scrubText)
        }
        event.exceptions?.forEach { ex -> ex.value = ex.value?.let(::scrubText) }
        event.breadcrumbs?.forEach(::scrub)
        event.request = null
        return event
    }

    private fun scrub(crumb: Breadcrumb): Breadcrumb {
        crumb.message = crumb.message?.let(::scrubText)
        // Keys are copied first because setData writes into the same map while it is being walked.
        crumb.data.keys.toList().forEach { key ->
            (crumb.data[key] as? String)?.let { crumb.setData(key, scrubText(it)) }
        }
        return crumb
    }

    /** Finds media/network URLs in the text. */
    private val urlPattern = Regex(
        """(?i)\b(https?|rtmp|rtsp|udp|mms)://([^/\s:@]+(?::[^/\s@]*)?@)?([^/\s:?#]+)(:\d+)?[^\s"'<>)\]]*""",
    )

    /** Strip the user info (`user:pass@`) and the path/query; keep only the scheme, host and port. */
    internal fun scrubText(text: String): String = urlPattern.replace(text) { m ->
        val (scheme, _, host, port) = m.destructured
        "$scheme://$host$port/…"
    }
}
