/*
 * Decodes the seed JSON into data classes and ignores unknown keys. Catalogue then flattens the
 * live, movie and series categories into one numbered list. Category ids start at 1, 101 and 201
 * per kind, and entry ids count up from 1 across every kind, with each series followed at once by
 * its episodes. Reordering the seed therefore shifts later ids. Episodes find their series by the
 * identity of the shared SeedItem.
 */
package com.talvalor.opus.media.player.stubs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.File

/*
 * Stands in for the data held by the real servers: the phone account (email, device limit,
 * free-limit allowance), its playlists, the IPTV provider's catalogue and the FAQ/announcement
 * texts, all read from stubs/seed.json.
 */
@Serializable
data class Seed(
    val account: SeedAccount,
    val xtream: SeedCredentials,
    val playlists: List<SeedPlaylist>,
    val live: List<SeedCategory>,
    val movies: List<SeedCategory>,
    val series: List<SeedCategory>,
    val faqs: List<SeedFaqCategory> = emptyList(),
    val announcements: List<SeedAnnouncement> = emptyList(),
    val subtitleLanguages: List<JsonObject> = emptyList(),
    val subtitleSizes: List<JsonObject> = emptyList(),
    val playlistUpdateFrequency: List<JsonObject> = emptyList(),
    val regions: List<String> = emptyList(),
    val whatsNew: JsonObject = JsonObject(emptyMap()),
    val force: JsonObject = JsonObject(emptyMap()),
) {
    companion object {
        /** Reads `opus.standin.seed`, else stubs/seed.json below the working directory (the project root under Maven). */
        fun load(file: File = File(System.getProperty("opus.standin.seed") ?: "stubs/seed.json")): Seed =
            Json { ignoreUnknownKeys = true }.decodeFromString(serializer(), file.readText())
    }
}

/** [phone] is the device that owns the account; it is linked from the start. */
@Serializable
data class SeedAccount(
    val email: String,
    val deviceLimit: Int,
    val freeLimitMs: Int,
    val freeLimitIntervalMs: Int,
    val freeLimitWarningMs: Int,
    val country: String? = null,
    val language: String? = null,
    val phone: JsonObject? = null,
)

@Serializable
data class SeedCredentials(val username: String, val password: String)

/** [url] may use {base} (provider root, ends with /), {user} and {pass}. */
@Serializable
data class SeedPlaylist(val name: String, val version: String, val url: String, val password: String? = null)

@Serializable
data class SeedCategory(val name: String, val items: List<SeedItem>)

/** [programs]: a live channel's half-hour programme titles, cycled; [seasons]: a series' episode titles; [seconds]: clip length. */
@Serializable
data class SeedItem(
    val name: String,
    val plot: String? = null,
    val genre: String? = null,
    val year: String? = null,
    val rating: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val programs: List<String> = emptyList(),
    val seasons: List<List<String>> = emptyList(),
    val seconds: Int = 60,
)

@Serializable
data class SeedFaqCategory(val lang: String, val category: String, val faqs: List<SeedFaq>)

@Serializable
data class SeedFaq(val title: String, val description: String)

@Serializable
data class SeedAnnouncement(val id: String, val lang: String, val title: String, val content: String, val url: String? = null, val createdAt: String? = null)

/** One seed entry, numbered the way an Xtream panel numbers its streams. */
class CatalogueEntry(val id: Int, val kind: Kind, val categoryId: String, val item: SeedItem, val season: Int = 0, val episode: Int = 0, val title: String = item.name) {
    enum class Kind { LIVE, MOVIE, SERIES, EPISODE }
}

/** The provider's catalogue: categories and streams, ids taken from their place in the seed. */
class Catalogue(seed: Seed) {
    /** (category_id, category_name) per kind, in seed order. */
    val categories = mutableMapOf<CatalogueEntry.Kind, List<Pair<String, String>>>()
    val entries = mutableListOf<CatalogueEntry>()

    init {
        listOf(Triple(CatalogueEntry.Kind.LIVE, 1, seed.live), Triple(CatalogueEntry.Kind.MOVIE, 101, seed.movies), Triple(CatalogueEntry.Kind.SERIES, 201, seed.series))
            .forEach { (kind, first, list) ->
                categories[kind] = list.mapIndexed { index, category ->
                    val categoryId = (first + index).toString()
                    category.items.forEach { item ->
                        entries += CatalogueEntry(entries.size + 1, kind, categoryId, item)
                        item.seasons.forEachIndexed { season, titles ->
                            titles.forEachIndexed { episode, title ->
                                entries += CatalogueEntry(entries.size + 1, CatalogueEntry.Kind.EPISODE, categoryId, item, season + 1, episode + 1, title)
                            }
                        }
                    }
                    categoryId to category.name
                }
            }
    }

    fun byId(id: Int?) = entries.firstOrNull { it.id == id }
    fun of(kind: CatalogueEntry.Kind) = entries.filter { it.kind == kind }
    fun episodes(series: CatalogueEntry) = entries.filter { it.kind == CatalogueEntry.Kind.EPISODE && it.item === series.item }
    fun named(name: String?) = entries.firstOrNull { it.item.name.equals(name, ignoreCase = true) }?.item
}
