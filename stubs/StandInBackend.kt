/*
 * Calls enter through handle. It answers both handshakes without a token; otherwise it maps the
 * token to a device, and the device to an account. That account is the seeded one once the device
 * is linked there, or else a private account created for that device. A body carrying playlistId
 * goes to playlistCall for that account's playlist. A desktop gets a six-digit code from
 * db/devices/tvCode, which pair must consume before expiry; handshakeTV then reports the link.
 * Categories and channels exist only after db/push. All state lives in memory behind synchronized
 * methods.
 */
package com.talvalor.opus.media.player.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import java.security.SecureRandom
import java.time.Instant
import kotlin.math.max

/*
 * Stands in for the app's own backend (services/api/ *Api with ApiPaths, services/ExtrasApi):
 * accounts, devices, tokens, the TV pairing code, playlists, the categories and channels the app
 * pushes, history, favorites, options and the free-limit meter. Every reply is computed from this
 * state and the request.
 */
internal class StandInBackend(private val seed: Seed, private val catalogue: Catalogue, private val providerBase: String) {

    class DeviceRec(val deviceId: String, var fields: JsonObject = obj(), var linkedAt: String? = null)

    class PlaylistRec(val playlistId: String, var name: String, val version: String, var rawURL: String, var password: String?) {
        val userInput = rawURL
        var epgURL: String? = null
        var settings = obj()
        var updatePlaylist = true
        var playlistUpdatedAt: String? = null
        /** "lives" / "vod" / "series" to the pushed categories, channels included. */
        val content = mutableMapOf<String, List<JsonObject>>()
        val cw = mutableListOf<JsonObject>()
        val rw = mutableListOf<JsonObject>()
        /** favoriteCategory to its items; each item carries its section in "kind". */
        val favorites = linkedMapOf<String, MutableList<JsonObject>>()
    }

    class AccountRec(val masterId: String, val email: String, val deviceLimit: Int?, var remaining: Int) {
        var legal = false
        val devices = mutableListOf<DeviceRec>()
        val playlists = mutableListOf<PlaylistRec>()
        val options = mutableMapOf<String, JsonElement>()
        var lastPollMs: Long? = null
        var lastEvent: String? = null
        var appOpens = 0
        val createdAt = now()
        var updatedAt = createdAt
    }

    private class Code(val deviceId: String, val expiresAt: Long)

    private val random = SecureRandom()
    private val main = AccountRec(id(), seed.account.email, seed.account.deviceLimit, seed.account.freeLimitMs)
    private val own = mutableMapOf<String, AccountRec>()
    private val tokens = mutableMapOf<String, String>()
    private val codes = mutableMapOf<String, Code>()
    private val phoneId = seed.account.phone?.s("deviceId")
    var premium = false

    init {
        seed.account.phone?.let { main.devices += DeviceRec(phoneId ?: "phone", it, it.s("linkedAt")) }
        seed.playlists.forEach { p ->
            val url = p.url.replace("{base}", providerBase).replace("{user}", seed.xtream.username).replace("{pass}", seed.xtream.password)
            main.playlists += PlaylistRec(id(), p.name, p.version, url, p.password)
        }
    }

    /** Sets the seeded account's free time left, starting a fresh metering session. */
    @Synchronized
    fun setFreeLimitRemaining(ms: Int) {
        main.remaining = ms
        main.lastPollMs = null
    }

    /** The phone's side of pairing: links the device that was shown [code] to the seeded account. */
    @Synchronized
    fun pair(code: String): Boolean {
        val pending = codes.remove(code)?.takeIf { it.expiresAt > System.currentTimeMillis() } ?: return false
        main.devices.removeAll { it.deviceId == pending.deviceId }
        main.devices += DeviceRec(pending.deviceId, own[pending.deviceId]?.devices?.firstOrNull()?.fields ?: obj(), now())
        main.updatedAt = now()
        return true
    }

    /** Answers one API call; [path] is relative to the API base. Returns the status and the JSON body. */
    @Synchronized
    fun handle(path: String, token: String?, body: JsonObject): Pair<Int, JsonElement> {
        if (path == "auth/handshake") return 200 to handshake(body)
        if (path == "auth/handshakeTV") {
            return 200 to if (main.linked(body.s("deviceId"))) ok("masterId" to main.masterId) else fail("Waiting for the phone to pair this device")
        }
        val deviceId = token?.let { tokens[it] } ?: return 401 to fail("Unauthorized")
        val account = accountFor(deviceId)
        // Every call that names a playlist acts on that playlist of the caller's account.
        body.s("playlistId")?.let { playlistId ->
            val playlist = account.playlists.firstOrNull { it.playlistId == playlistId } ?: return 404 to fail("Playlist not found")
            return playlistCall(path, account, playlist, body)
        }
        val lang = body.s("lang")
        return 200 to when (path) {
            "auth/logout" -> {
                tokens.remove(token)
                main.devices.removeAll { it.deviceId == deviceId }
                ok()
            }
            "db/devices/tvCode" -> {
                codes.values.removeAll { it.deviceId == deviceId || it.expiresAt <= System.currentTimeMillis() }
                val code = generateSequence { (100000 + random.nextInt(900000)).toString() }.first { it !in codes }
                codes[code] = Code(deviceId, System.currentTimeMillis() + CODE_TTL_S * 1000)
                ok("code" to code, "expiresIn" to CODE_TTL_S)
            }
            "db/pull" -> return pull(account, body)
            "db/detail" -> detail(account, body)
            "db/fetch/onboarding/posters" -> ok("movies" to catalogue.of(CatalogueEntry.Kind.MOVIE).map { obj("name" to it.item.name, "image" to art(it.id)) })
            "db/edit/subtitle", "db/edit/audio", "db/edit/home" -> {
                val key = path.substringAfterLast('/')
                account.options[key] = body[key] ?: return 400 to fail("$key is required")
                account.updatedAt = now()
                ok("account" to account.json())
            }
            "db/acceptLegal" -> ok().also { account.legal = true }
            "db/whoami" -> ok("account" to account.json())
            "db/freeLimit" -> ok("remaining" to meter(account))
            "db/idfa" -> ok().also {
                account.devices.filter { it.deviceId == deviceId }.forEach { it.fields = JsonObject(it.fields + ("idfa" to json(body.s("idfa")))) }
            }
            "db/announcements" -> ok("announcements" to localized(seed.announcements, lang) { it.lang }.map { a ->
                obj("_id" to a.id, "title" to a.title, "content" to a.content, "url" to a.url, "createdAt" to a.createdAt)
            })
            "db/faqs" -> ok("faqs" to localized(seed.faqs, lang) { it.lang }.map { c -> obj("category" to c.category, "faqs" to c.faqs.map { it.json() }) })
            "db/faqs/search" -> {
                val terms = body.s("query").orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
                ok("results" to localized(seed.faqs, lang) { it.lang }.flatMap { it.faqs }.filter { f ->
                    terms.all { t -> "${f.title} ${f.description}".lowercase().contains(t) }
                }.map { it.json() })
            }
            "db/account/delete" -> {
                if (body.s("confirm") != "DELETE") return 400 to fail("confirm must be DELETE")
                account.playlists.forEach { p -> p.content.clear(); p.cw.clear(); p.rw.clear(); p.favorites.clear(); p.updatePlaylist = true }
                account.options.clear()
                // Every desktop is signed out and unlinked; the owning phone stays.
                val desktops = account.devices.map { it.deviceId }.filter { it != phoneId }.toSet()
                account.devices.removeAll { it.deviceId in desktops }
                tokens.values.removeAll { it in desktops }
                ok()
            }
            else -> return 404 to fail("Unknown endpoint $path (or playlistId missing)")
        }
    }

    private fun playlistCall(path: String, account: AccountRec, playlist: PlaylistRec, body: JsonObject): Pair<Int, JsonElement> = 200 to when (path) {
        "db/fetch/playlist" -> ok("playlist" to playlist.json())
        "db/verify/playlist/password" -> ok("verified" to (playlist.password != null && body.s("password") == playlist.password))
        "db/edit/playlist" -> {
            body.s("name")?.let { playlist.name = it }
            body.s("rawURL")?.let { playlist.rawURL = it }
            body.s("epgURL")?.let { playlist.epgURL = it }
            playlist.settings = JsonObject(playlist.settings + body.filter { (k, v) -> k in SETTINGS && v != JsonNull })
            ok("account" to account.json(), "playlist" to playlist.json())
        }
        "db/edit/playlist/password" -> {
            val current = playlist.password
            val newPassword = body.s("newPassword")
            when {
                current != null && body.s("currentPassword") != current -> fail("Current password is incorrect")
                body["remove"].bool() == true -> ok("message" to "Password removed").also { playlist.password = null }
                newPassword.isNullOrEmpty() -> fail("A new password is required")
                else -> ok("message" to if (current == null) "Password set" else "Password changed").also { playlist.password = newPassword }
            }
        }
        "db/push" -> return push(playlist, body)
        "db/fetch" -> ok("data" to TYPES.associateWith { t -> playlist.categories(t).map { JsonObject(it - "channels") } })
        "db/home" -> home(playlist)
        "db/search" -> {
            val query = body.s("query").orEmpty().trim().lowercase()
            ok("data" to TYPES.associateWith { t ->
                playlist.channels(t).filter { query.isNotEmpty() && it.s("name").orEmpty().lowercase().contains(query) }.take(50)
            })
        }
        "db/fetch/popular" -> ok("movies" to playlist.channels("vod").sortedByDescending { rating(it) }.take(10))
        "db/fetch/continueWatching" -> ok("cws" to obj("raw" to playlist.cw, "lean" to playlist.cw.filter { it["show"].bool() != false }.distinctBy { it.s("name") }))
        "db/push/continueWatching" -> {
            val old = playlist.cw.firstOrNull { it.s("stream_url") == body.s("streamURL") && it.s("streamType") == body.s("streamType") }
            playlist.cw.remove(old)
            playlist.cw.add(0, JsonObject(body.filterKeys { it in CW_KEYS } + obj(
                "_id" to (old?.s("_id") ?: id()), "category_id" to body.s("categoryId"), "stream_url" to body.s("streamURL"),
                "stream_icon" to body.s("streamImage"), "updatedAt" to now(),
            )))
            ok()
        }
        "db/hide/continueWatching" -> {
            val index = playlist.cw.indexOfFirst { it.s("_id") == body.s("cwId") }
            if (index < 0) fail("Not found") else ok().also { playlist.cw[index] = JsonObject(playlist.cw[index] + ("show" to json(false))) }
        }
        // Removes every record of that title (all episodes of a series); the single variant removes one.
        "db/delete/continueWatching" -> {
            val name = playlist.cw.firstOrNull { it.s("_id") == body.s("cwId") }?.s("name")
            done(name != null && playlist.cw.removeAll { it.s("name") == name })
        }
        "db/delete/single/continueWatching" -> done(playlist.cw.removeAll { it.s("_id") == body.s("cwId") })
        "db/delete/all/continueWatching" -> ok().also { playlist.cw.clear() }
        "db/fetch/recentlyWatched" -> rws(playlist, true)
        "db/push/recentlyWatched" -> {
            val url = body.s("streamURL")
            val old = playlist.rw.firstOrNull { it.s("stream_url") == url }
            playlist.rw.remove(old)
            val type = TYPES.firstOrNull { t -> playlist.channels(t).any { it.s("stream_url") == url } }
            playlist.rw.add(0, obj(
                "_id" to (old?.s("_id") ?: id()), "name" to body.s("name"), "category_id" to body.s("categoryId"),
                "epg_channel_id" to body.s("epgId"), "streamType" to STREAM_TYPES[type], "stream_url" to url,
                "stream_icon" to body.s("streamImage"), "stream_id" to body.s("streamId"),
                "createdAt" to (old?.s("createdAt") ?: now()), "updatedAt" to now(),
            ))
            while (playlist.rw.size > RW_LIMIT) playlist.rw.removeAt(playlist.rw.lastIndex)
            ok()
        }
        "db/delete/recentlyWatched" -> rws(playlist, playlist.rw.removeAll { it.s("_id") == body.s("rwId") })
        "db/delete/all/recentlyWatched" -> ok().also { playlist.rw.clear() }
        "db/fetch/favorites" -> favorites(playlist, true)
        "db/push/favorites" -> {
            val list = playlist.favorites.getOrPut(body.s("favoriteCategory").orEmpty()) { mutableListOf() }
            val kind = when (body.s("streamType")) { "movies", "movie", "vod" -> "movies"; "series" -> "series"; else -> "live" }
            val duplicate = list.any { it.s("kind") == kind && it.s("stream_url") == body.s("streamURL") && it.s("stream_id") == body.s("stream_id") }
            if (!duplicate) list += obj(
                "_id" to id(), "kind" to kind, "name" to body.s("name"), "category_id" to body.s("categoryId"),
                "epg_channel_id" to body.s("epgId"), "stream_type" to body.s("streamType"), "stream_url" to body.s("streamURL"),
                "stream_icon" to body.s("streamImage"), "stream_id" to body.s("stream_id"), "order" to list.size,
            )
            done(!duplicate)
        }
        "db/delete/favorites" -> {
            val favId = body.s("favId")
            favorites(playlist, playlist.favorites[body.s("favoriteCategory")]
                ?.removeAll { favId != null && favId in listOf(it.s("_id"), it.s("stream_id"), it.s("stream_url")) } == true)
        }
        else -> return 404 to fail("Unknown endpoint $path")
    }

    private fun handshake(body: JsonObject): JsonElement {
        val deviceId = body.s("deviceId")?.takeIf { it.isNotBlank() } ?: return fail("deviceId is required")
        // A masterId only counts when that account has this device linked; otherwise the device gets its own.
        val account = if (body.s("masterId") == main.masterId && main.linked(deviceId)) main else accountFor(deviceId)
        val device = account.devices.firstOrNull { it.deviceId == deviceId } ?: DeviceRec(deviceId).also { account.devices += it }
        device.fields = JsonObject(device.fields + body.filterKeys { it in DEVICE_KEYS } + ("lastseen" to json(now())))
        account.appOpens++
        val token = id() + id()
        tokens[token] = deviceId
        return ok(
            "token" to token, "account" to account.json(), "force" to seed.force, "whatsNew" to seed.whatsNew, "region" to seed.regions,
            "limit" to obj(
                "freeLimit" to seed.account.freeLimitMs, "freeLimitInterval" to seed.account.freeLimitIntervalMs,
                "freeLimitWarning" to seed.account.freeLimitWarningMs,
            ),
            "playlistUpdateFrequency" to seed.playlistUpdateFrequency, "subtitleLanguages" to seed.subtitleLanguages,
            "subtitleSizes" to seed.subtitleSizes, "showDeviceUpgrade" to account.overLimit(),
        )
    }

    /**
     * Meters the free allowance: the time since the previous poll is spent when the polls come at the
     * app's playback rhythm (within two intervals); a longer gap starts a new viewing session.
     */
    private fun meter(account: AccountRec): Int {
        val nowMs = System.currentTimeMillis()
        val last = account.lastPollMs
        if (!premium && last != null && nowMs - last <= 2L * seed.account.freeLimitIntervalMs) {
            account.remaining = max(0, account.remaining - (nowMs - last).toInt())
        }
        account.lastPollMs = nowMs
        account.lastEvent = now()
        return account.remaining
    }

    private fun push(playlist: PlaylistRec, body: JsonObject): Pair<Int, JsonElement> {
        val type = body.s("type")?.takeIf { it in TYPES } ?: return 400 to fail("type must be one of $TYPES")
        val data = body["data"] as? JsonArray ?: return 400 to fail("data is required")
        val old = playlist.categories(type)
        playlist.content[type] = data.filterIsInstance<JsonObject>().mapIndexed { index, category ->
            val previous = old.firstOrNull { o ->
                category.s("_id")?.let { it == o.s("_id") } ?: (category.s("category_id") == o.s("category_id") && category.s("category_name") == o.s("category_name"))
            }
            // A push without channels (the category editor) keeps the channels already stored.
            val channels = category["channels"] as? JsonArray ?: previous?.get("channels") as? JsonArray ?: JsonArray(emptyList())
            JsonObject(category + obj(
                "_id" to (previous?.s("_id") ?: id()), "order" to (category.i("order") ?: index),
                "visible" to (category["visible"].bool() ?: true), "count" to channels.size, "channels" to channels,
            ))
        }.sortedBy { it.i("order") }
        playlist.updatePlaylist = false
        playlist.playlistUpdatedAt = now()
        return 200 to ok("playlistUpdatedAt" to playlist.playlistUpdatedAt)
    }

    private fun pull(account: AccountRec, body: JsonObject): Pair<Int, JsonElement> {
        val type = body.s("type")
        val category = account.playlists.flatMap { p -> TYPES.filter { type == null || it == type }.flatMap { p.categories(it) } }
            .firstOrNull { it.s("_id") == body.s("_id") } ?: return 404 to fail("Category not found")
        val channels = category["channels"] as? JsonArray ?: JsonArray(emptyList())
        val limit = body.i("limit")?.takeIf { it > 0 } ?: PAGE_LIMIT
        val page = body.i("page")?.takeIf { it > 0 } ?: 1
        val pages = (channels.size + limit - 1) / limit
        return 200 to ok(
            "data" to JsonObject(category + ("channels" to json(channels.drop((page - 1) * limit).take(limit)))),
            "pagination" to obj("page" to page, "limit" to limit, "totalChannels" to channels.size, "totalPages" to pages, "hasMore" to (page < pages)),
        )
    }

    private fun home(playlist: PlaylistRec): JsonObject {
        val featured = TYPES.associateWith { t ->
            playlist.categories(t).firstOrNull { it["visible"].bool() != false }?.let {
                JsonObject(it + ("channels" to json((it["channels"] as JsonArray).take(HOME_LIMIT))))
            }
        }
        val latest = LATEST.associate { (t, key) ->
            key to playlist.channels(t).withIndex().sortedByDescending { (i, c) -> c.d("added") ?: c.d("last_modified") ?: i.toDouble() }.map { it.value }.take(HOME_LIMIT)
        }
        val counts = obj("live" to playlist.channels("lives").size, "vod" to playlist.channels("vod").size, "series" to playlist.channels("series").size)
        return ok("data" to featured + latest, "counts" to counts)
    }

    /** Detail built from the pushed channel of that name; the provider's catalogue fills what the push lacks. */
    private fun detail(account: AccountRec, body: JsonObject): JsonElement {
        val name = body.s("name").orEmpty()
        val types = when (body.s("type")) { "movies", "vod", "movie" -> listOf("vod"); "series" -> listOf("series"); else -> TYPES }
        val channel = account.playlists.flatMap { p -> types.flatMap { p.channels(it) } }
            .firstOrNull { it.s("name").equals(name, ignoreCase = true) } ?: return fail("No detail for $name")
        val entry = catalogue.entries.firstOrNull { it.item.name.equals(name, ignoreCase = true) && it.kind != CatalogueEntry.Kind.EPISODE }
        val item = entry?.item
        val image = channel.s("stream_icon") ?: channel.s("image") ?: channel.s("logo") ?: entry?.let { art(it.id) }
        val seasons = entry?.let { catalogue.episodes(it) }.orEmpty().groupBy { it.season }
        return ok(
            "tmdbId" to (body.i("tmdbId") ?: channel.i("tmdbId") ?: entry?.id),
            "detail" to obj(
                "name" to channel.s("name"), "image" to image, "backdrop" to (channel.s("backdrop") ?: image),
                "plot" to (channel.s("plot") ?: item?.plot), "genre" to (channel.s("genre") ?: item?.genre),
                "cast" to (channel.s("cast") ?: item?.cast), "director" to (channel.s("director") ?: item?.director),
                "rating" to (channel.s("rating") ?: item?.rating), "releasedate" to (channel.s("releasedate") ?: item?.year),
                "seasons" to seasons.keys.takeIf { it.isNotEmpty() },
                "seasons_detail" to seasons.takeIf { it.isNotEmpty() }?.mapKeys { it.key.toString() }?.mapValues { (_, episodes) ->
                    episodes.map { e ->
                        obj(
                            "name" to e.title, "overview" to "${e.item.name}, season ${e.season}, episode ${e.episode}: ${e.title}.",
                            "image" to art(e.id), "runtime" to e.item.seconds / 60, "air_date" to e.item.year,
                        )
                    }
                },
            ),
        )
    }

    private fun rws(playlist: PlaylistRec, done: Boolean) = obj("done" to done, "recentlyWatched" to obj("playlistId" to playlist.playlistId, "rw" to playlist.rw))

    private fun favorites(playlist: PlaylistRec, done: Boolean) = obj(
        "done" to done,
        "favorites" to obj(
            "playlistId" to playlist.playlistId,
            "favorites" to playlist.favorites.entries.mapIndexed { order, (name, items) ->
                obj("name" to name, "order" to order, "streams" to listOf("live", "movies", "series").associateWith { k ->
                    items.filter { it.s("kind") == k }.map { JsonObject(it - "kind") }
                })
            },
        ),
    )

    private fun accountFor(deviceId: String): AccountRec =
        if (main.linked(deviceId)) main
        else own.getOrPut(deviceId) { AccountRec(id(), "", null, seed.account.freeLimitMs).also { it.devices += DeviceRec(deviceId) } }

    private fun AccountRec.linked(deviceId: String?) = devices.any { it.deviceId == deviceId && it.linkedAt != null }
    private fun AccountRec.overLimit() = deviceLimit?.let { devices.size > it } ?: false

    private fun AccountRec.json() = obj(
        "masterId" to masterId, "email" to email, "legal" to legal,
        "country" to seed.account.country.takeIf { email.isNotEmpty() }, "language" to seed.account.language.takeIf { email.isNotEmpty() },
        "devices" to devices.map { d -> JsonObject(d.fields + obj("deviceId" to d.deviceId, "linkedAt" to d.linkedAt)) },
        "playlists" to playlists.map { it.json() },
        "verification" to obj("status" to email.isNotEmpty()),
        "options" to JsonObject(options + obj(
            "deviceLimit" to deviceLimit, "showDeviceUpgradePopup" to overLimit(),
            "freeLimit" to obj("lastEvent" to lastEvent, "remaining" to remaining),
        )),
        "counts" to obj("appOpen" to appOpens),
        "access" to obj("isPremium" to premium),
        "createdAt" to createdAt, "updatedAt" to updatedAt,
    )

    private fun PlaylistRec.json() = obj(
        "playlistId" to playlistId, "name" to name, "version" to version, "userInput" to userInput, "rawURL" to rawURL,
        "epgURL" to epgURL, "active" to true, "updatePlaylist" to updatePlaylist, "playlistUpdatedAt" to playlistUpdatedAt,
        "epgUpdatedAt" to playlistUpdatedAt, "settings" to settings, "isLocked" to (password != null),
    )

    private fun PlaylistRec.categories(type: String) = content[type].orEmpty()
    private fun PlaylistRec.channels(type: String) = categories(type).flatMap { it["channels"] as? JsonArray ?: emptyList() }.filterIsInstance<JsonObject>()
    private fun SeedFaq.json() = obj("title" to title, "description" to description)
    private fun rating(channel: JsonObject) = (channel.s("rating") ?: catalogue.named(channel.s("name"))?.rating)?.toDoubleOrNull() ?: 0.0
    private fun art(id: Int) = "${providerBase}art/$id.png"

    /** Entries in [lang], or the English ones when there are none in it. */
    private fun <T> localized(all: List<T>, lang: String?, langOf: (T) -> String): List<T> =
        all.filter { langOf(it) == lang }.ifEmpty { all.filter { langOf(it) == "en" } }

    private fun id() = (1..24).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")

    companion object {
        private const val CODE_TTL_S = 300L
        private const val PAGE_LIMIT = 60
        private const val HOME_LIMIT = 20
        private const val RW_LIMIT = 30
        val TYPES = listOf("lives", "vod", "series")
        private val STREAM_TYPES = mapOf("lives" to "live", "vod" to "movies", "series" to "series")
        private val LATEST = listOf("lives" to "latestLives", "vod" to "latestMovies", "series" to "latestSeries")
        private val DEVICE_KEYS = setOf("deviceModel", "deviceName", "platform", "platformVersion", "appVersion")
        private val SETTINGS = setOf("fetchEPG", "playlistUpdateFrequency", "buffer", "quickOpen")
        private val CW_KEYS = setOf("name", "streamName", "streamType", "stream_id", "currentTime", "duration", "remainingTime", "position", "target", "show")

        fun now(): String = Instant.now().toString()
        fun ok(vararg fields: Pair<String, Any?>) = obj("done" to true, *fields)
        fun done(value: Boolean) = obj("done" to value)
        fun fail(message: String) = obj("done" to false, "message" to message)
    }
}

/** A JSON object from Kotlin values: strings, numbers, booleans, null, JSON, lists and maps. */
internal fun obj(vararg fields: Pair<String, Any?>) = JsonObject(fields.associate { (k, v) -> k to json(v) })

internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to json(v) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> JsonPrimitive(value.toString())
}

internal fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.i(key: String): Int? = s(key)?.toDoubleOrNull()?.toInt()
internal fun JsonObject.d(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
internal fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull
