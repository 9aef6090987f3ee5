/*
 * Wraps a NetworkClient so that several POST endpoints return small Kotlin values built from their
 * JSON replies. Each public method builds a JSON body, sends it through the private post helper
 * and reads the reply field by field: a missing or wrong-typed container gives an empty list, an
 * empty map or false. Announcements and FAQ entries are mapped into the two data classes. Playlist
 * sections are passed through as raw JSON objects. The push, password and delete calls reduce the
 * reply to its done flag. No state is kept between calls apart from the client.
 */
package com.talvalor.opus.media.player.services

import com.talvalor.opus.media.player.core.network.HttpMethod
import com.talvalor.opus.media.player.core.network.NetworkClient
import com.talvalor.opus.media.player.services.api.ApiPaths
import com.talvalor.opus.media.player.ui.components.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Extra endpoints that answer with plain JSON objects.
 */
class ExtrasApi(private val client: NetworkClient) {

    data class Announcement(val id: String, val title: String, val content: String, val url: String?, val createdAt: String?)
    data class Article(val id: String, val category: String?, val title: String, val content: String)

    // ---- Announcements / FAQs ----

    suspend fun announcements(lang: String): List<Announcement> {
        val r = post("db/announcements", buildJsonObject { put("lang", lang) })
        val arr = r["announcements"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // The id falls back to "_id", and an entry with neither key is dropped.
            val id = o.str("id") ?: o.str("_id") ?: return@mapNotNull null
            // A missing title or content becomes an empty string. A blank or missing url becomes
            // null, so both "" and "  " give a null url.
            Announcement(id, o.str("title").orEmpty(), o.str("content").orEmpty(), o.str("url").orEmpty().ifBlank { null }, o.str("createdAt"))
        }
    }

    suspend fun articles(lang: String, query: String?): List<Article> {
        // The article id is "<category>/<title>"; entries without a title are skipped.
        fun article(o: JsonObject, category: String?): Article? {
            val title = o.str("title") ?: return null
            return Article((category.orEmpty()) + "/" + title, category, title, o.str("description").orEmpty())
        }

        // A null, empty or whitespace-only query loads the full categorized list. Any other query
        // uses the search endpoint, whose results get a null category, so their ids start with a
        // slash: title "Reset" gives "/Reset".
        if (!query.isNullOrBlank()) {
            val r = post("db/faqs/search", buildJsonObject { put("lang", lang); put("query", query) })
            val arr = r["results"] as? JsonArray ?: return emptyList()
            return arr.mapNotNull { (it as? JsonObject)?.let { a -> article(a, null) } }
        } else {
            val r = post("db/faqs", buildJsonObject { put("lang", lang) })
            val categories = r["faqs"] as? JsonArray ?: return emptyList()
            return categories.flatMap { cat ->
                val c = cat as? JsonObject ?: return@flatMap emptyList()
                // When an entry has no category name, its ids also start with "/", the same as
                // search results.
                val catName = c.str("category")
                (c["faqs"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { a -> article(a, catName) } }
            }
        }
    }

    // ---- Playlist sync ----

    /**
     * Fetches the stored "lives", "vod" and "series" sections for [playlistId], each as a list of raw
     * JSON objects. All three keys are always present; a missing section maps to an empty list.
     */
    suspend fun rawCategories(playlistId: String): Map<String, List<JsonObject>> {
        val r = post(ApiPaths.FETCH, buildJsonObject { put("playlistId", playlistId) })
        // If the reply has no data object, the map is empty and has none of the three keys.
        // Otherwise each section keeps only its JSON object entries, and a missing section becomes
        // an empty list.
        val data = r["data"] as? JsonObject ?: return emptyMap()
        fun arr(key: String): List<JsonObject> = (data[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        return mapOf("lives" to arr("lives"), "vod" to arr("vod"), "series" to arr("series"))
    }

    /** Pushes a section's categories. Returns the server's `done` flag. */
    suspend fun pushCategories(playlistId: String, type: String, categories: List<JsonObject>): Boolean {
        val r = post(ApiPaths.PUSH, buildJsonObject {
            put("type", type)
            // The category objects are sent unchanged as one array under data, next to the section
            // type.
            put("data", JsonArray(categories))
            put("playlistId", playlistId)
        })
        return r.getDone()
    }

    /**
     * Sets, changes, or removes the playlist password.
     * Returns the server's `done` flag together with its `message` (or else `error`) text.
     */
    suspend fun editPlaylistPassword(
        playlistId: String,
        newPassword: String?,
        currentPassword: String?,
        remove: Boolean,
    ): Pair<Boolean, String?> {
        val r = post("db/edit/playlist/password", buildJsonObject {
            put("playlistId", playlistId)
            // Null arguments leave their keys out of the body entirely, rather than sending JSON
            // null.
            newPassword?.let { put("newPassword", it) }
            currentPassword?.let { put("currentPassword", it) }
            // The remove key is sent only when it is true. When remove is false, the key is
            // absent, not false.
            if (remove) put("remove", true)
        })
        // The message text is preferred over error. If neither is present, the second value is
        // null while done is still reported.
        return r.getDone() to (r.str("message") ?: r.str("error"))
    }

    /**
     * Deletes all backed-up data, sending the literal `"DELETE"` as `confirm`.
     * Returns the server's `done` flag.
     */
    suspend fun deleteAllData(): Boolean {
        val r = post("db/account/delete", buildJsonObject { put("confirm", "DELETE") })
        return r.getDone()
    }


    // ---- helpers ----
    private suspend fun post(endpoint: String, body: JsonObject): JsonObject =
        client.request(endpoint, method = HttpMethod.POST, body = body)

    /**
     * Anything other than a primitive that reads as boolean true counts as false, including a
     * missing key or null. The content is parsed even when quoted, so a string "true" also counts
     * as true.
     */
    private fun JsonObject.getDone(): Boolean = (this["done"] as? JsonPrimitive)?.booleanOrNull == true
    private fun JsonElement.asObjectList(): List<JsonObject> =
        runCatching { jsonArray.map { it.jsonObject } }.getOrDefault(emptyList())
    private fun JsonElement.asString(): String? = runCatching { jsonPrimitive.contentOrNull }.getOrNull()
}
