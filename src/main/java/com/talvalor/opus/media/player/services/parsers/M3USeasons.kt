/*
 * Turns a seasons JSON value into a map keyed by season string, and encodes maps or lists of
 * seasons back with the shared opusJson setup. The value may be an object mapping keys to one
 * season, an object mapping keys to lists of seasons, or an array of seasons. dictionary tries
 * those shapes in that order. Decoding errors (kotlinx SerializationException is an
 * IllegalArgumentException) turn into empty results instead of being thrown. keys puts numeric
 * keys first in numeric order, then the rest in string order.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.core.network.opusJson
import com.talvalor.opus.media.player.models.EpisodeData
import com.talvalor.opus.media.player.models.SeasonData
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

object M3USeasons {
    private val seasonMapSerializer = MapSerializer(String.serializer(), SeasonData.serializer())
    private val seasonListMapSerializer = MapSerializer(String.serializer(), ListSerializer(SeasonData.serializer()))
    private val seasonListSerializer = ListSerializer(SeasonData.serializer())

    fun dictionary(element: JsonElement?): Map<String, SeasonData> {
        if (element is JsonObject) {
            return decodeObject(element)
        }
        if (element is JsonArray) {
            // Array entries without a seasonNumber are dropped. If two entries share a number, the
            // later one wins, and the LinkedHashMap keeps array order.
            return decodeList(element)
                .mapNotNull { season -> season.seasonNumber?.let { it to season } }
                .toMap(LinkedHashMap())
        }
        return emptyMap()
    }

    fun isList(element: JsonElement?): Boolean = element is JsonArray

    fun keys(element: JsonElement?): List<String> {
        val dictionary = dictionary(element)
        return if (dictionary.isEmpty()) emptyList() else orderedKeys(dictionary.keys)
    }

    fun orderedKeys(keys: Collection<String>): List<String> = keys.sortedWith(SeasonKeyComparator)

    /**
     * Tries episode first, then episodeNum, and uses Int.MAX_VALUE for anything unparsable so it
     * sorts last: episode "x" with episodeNum "7" gives 7.
     */
    fun episodeSortValue(episode: EpisodeData): Int =
        episode.episode?.toIntOrNull() ?: episode.episodeNum?.toIntOrNull() ?: Int.MAX_VALUE

    fun encode(seasons: Map<String, SeasonData>): JsonElement =
        opusJson.encodeToJsonElement(seasonMapSerializer, seasons)

    fun encode(seasons: List<SeasonData>): JsonElement =
        opusJson.encodeToJsonElement(seasonListSerializer, seasons)

    private fun decodeObject(element: JsonObject): Map<String, SeasonData> {
        return try {
            opusJson.decodeFromJsonElement(seasonMapSerializer, element)
        } catch (_: IllegalArgumentException) {
            decodeListMap(element)
        }
    }

    private fun decodeListMap(element: JsonObject): Map<String, SeasonData> {
        return try {
            opusJson.decodeFromJsonElement(seasonListMapSerializer, element)
                .mapNotNull { (key, seasons) -> seasons.firstOrNull()?.let { key to it } }
                .toMap(LinkedHashMap())
        } catch (_: IllegalArgumentException) {
            emptyMap()
        }
    }

    private fun decodeList(element: JsonArray): List<SeasonData> {
        return try {
            opusJson.decodeFromJsonElement(seasonListSerializer, element)
        } catch (_: IllegalArgumentException) {
            emptyList()
        }
    }

    private object SeasonKeyComparator : Comparator<String> {
        override fun compare(lhs: String, rhs: String): Int {
            val lhsInt = lhs.toIntOrNull()
            val rhsInt = rhs.toIntOrNull()
            return when {
                // Equal numbers fall back to string comparison, so "01" sorts before "1" and the
                // order stays total. Example: ["Specials","10","2"] becomes ["2","10","Specials"].
                lhsInt != null && rhsInt != null ->
                    if (lhsInt == rhsInt) lhs.compareTo(rhs) else lhsInt.compareTo(rhsInt)

                lhsInt != null -> -1
                rhsInt != null -> 1
                else -> lhs.compareTo(rhs)
            }
        }
    }
}
