/*
 * Sorts each parsed M3U item into one of three ordered category lists according to its content
 * type, then turns those lists into a ParsedPlaylist. Live and movie items become channels
 * appended under their group title. Series items are grouped by group title, then series name,
 * then season, and each series comes out as one channel whose seasons go through M3USeasons. Every
 * level keeps first-seen order by pairing an ArrayList with a key-to-position HashMap. add may be
 * called any number of times before build, and build reads the accumulated state without clearing
 * it.
 */
package com.talvalor.opus.media.player.services.parsers

import com.talvalor.opus.media.player.models.Category
import com.talvalor.opus.media.player.models.Channel
import com.talvalor.opus.media.player.models.EpisodeData
import com.talvalor.opus.media.player.models.SeasonData

/**
 * Accumulates parsed playlist items into the three category groups (Live, Movies, Series),
 * deduplicating by group and by series name, then building the [ParsedPlaylist] shape.
 */
class M3UGroupBuilder(private val seasonName: (String) -> String) {

    private val live = ChannelCategories()
    private val movies = ChannelCategories()
    private val series = SeriesCategories()

    /**
     * Live and movie channels differ only in their streamType string; item fields are passed
     * through unchanged.
     */
    fun add(item: M3UPlaylistItem, type: M3UContentType) = when (type) {
        M3UContentType.Live ->
            live.upsert(item.groupTitle) { categoryId -> Channel(name = item.name, streamType = "live", streamIcon = item.logo, streamUrl = item.url, categoryId = categoryId) }
        M3UContentType.Movies ->
            movies.upsert(item.groupTitle) { categoryId -> Channel(name = item.name, streamType = "movies", streamIcon = item.logo, streamUrl = item.url, categoryId = categoryId) }
        is M3UContentType.Series -> series.merge(item, type)
    }

    fun build(): ParsedPlaylist =
        ParsedPlaylist(live.build(), movies.build(), series.build(seasonName))

    /** Accumulates channel items (live/movies) by group, preserving group order. */
    private class ChannelCategories {
        private val categories = ArrayList<CategoryBuilder>()
        private val index = HashMap<String, Int>()

        // A category id is the group's zero-based position when first seen, and a repeated key
        // reuses it, so groups A, B, A give ids "0", "1", "0", with A holding two channels;
        // makeChannel runs exactly once per call on either branch.
        fun upsert(groupKey: String, makeChannel: (categoryId: String) -> Channel) {
            val existing = index[groupKey]
            if (existing != null) {
                val category = categories[existing]
                category.channels.add(makeChannel(category.categoryId))
            } else {
                val categoryId = categories.size.toString()
                categories.add(CategoryBuilder(categoryId, groupKey, mutableListOf(makeChannel(categoryId))))
                // The index is written after the add, so categories.size - 1 is the position of
                // the builder just appended.
                index[groupKey] = categories.size - 1
            }
        }

        fun build(): List<Category> = categories.map { it.toCategory() }
    }

    private class CategoryBuilder(
        val categoryId: String,
        val name: String,
        val channels: MutableList<Channel>,
    ) {
        /**
         * toList copies the channels, so the Category does not share the builder's mutable list.
         */
        fun toCategory() =
            Category(categoryId = categoryId, categoryName = name, channels = channels.toList())
    }

    /** Accumulates series episodes, grouping by group title, then series name and season. */
    private class SeriesCategories {
        private val categories = ArrayList<SeriesCategoryBuilder>()
        private val index = HashMap<String, Int>()

        fun merge(item: M3UPlaylistItem, type: M3UContentType.Series) {
            val group = index[item.groupTitle]
            if (group != null) {
                categories[group].merge(item, type)
            } else {
                // Ids are counted per instance, so series category ids start at "0" separately
                // from the live and movie ids.
                val category = SeriesCategoryBuilder(categories.size.toString(), item.groupTitle)
                category.merge(item, type)
                categories.add(category)
                index[item.groupTitle] = categories.size - 1
            }
        }

        fun build(seasonName: (String) -> String): List<Category> =
            categories.map { it.toCategory(seasonName) }
    }

    private class SeriesCategoryBuilder(val categoryId: String, val name: String) {
        private val seriesList = ArrayList<SeriesBuilder>()
        private val seriesIndex = HashMap<String, Int>()

        fun merge(item: M3UPlaylistItem, type: M3UContentType.Series) {
            // The season key and each episode's season field both come from the same Int, so the
            // same season number always lands in one bucket.
            val season = type.season.toString()
            val entry = seriesIndex[type.name]
            if (entry != null) {
                seriesList[entry].addEpisode(season, item, type)
            } else {
                // The first item seen for a series supplies the series icon; later items' logos
                // are kept only on their own episodes.
                val series = SeriesBuilder(type.name, item.logo)
                series.addEpisode(season, item, type)
                seriesList.add(series)
                seriesIndex[type.name] = seriesList.size - 1
            }
        }

        fun toCategory(seasonName: (String) -> String) = Category(
            categoryId = categoryId,
            categoryName = name,
            channels = seriesList.map { it.toChannel(seasonName) },
        )
    }

    private class SeriesBuilder(val name: String, val logo: String?) {
        private val seasons = LinkedHashMap<String, MutableList<EpisodeData>>()

        /**
         * The first episode of a season stores item.name as title with name null, and every later
         * episode stores it as name with title null; for episodes X then Y in season 1, X gets
         * title X and Y gets name Y.
         */
        fun addEpisode(season: String, item: M3UPlaylistItem, type: M3UContentType.Series) {
            val episodes = seasons[season]
            if (episodes != null) {
                episodes.add(makeEpisode(type, null, item.name, item))
            } else {
                seasons[season] = mutableListOf(makeEpisode(type, item.name, null, item))
            }
        }

        fun toChannel(seasonName: (String) -> String): Channel {
            val seasonData = linkedMapOf<String, SeasonData>()
            // Seasons follow M3USeasons.orderedKeys rather than insertion order, and getValue
            // throws if that yields a key absent from seasons.
            M3USeasons.orderedKeys(seasons.keys).forEach { season ->
                val episodes = seasons.getValue(season)
                    .sortedBy { M3USeasons.episodeSortValue(it) }
                seasonData[season] = SeasonData(
                    seasonNumber = season,
                    seasonName = seasonName(season),
                    episodes = episodes,
                )
            }
            // The series channel is given no streamUrl or categoryId here; it belongs to its
            // category only by being nested in it.
            return Channel(
                name = name,
                streamType = "series",
                streamIcon = logo,
                seasons = M3USeasons.encode(seasonData),
            )
        }

        /**
         * episodeNum and episode both carry the same episode number as text.
         */
        private fun makeEpisode(type: M3UContentType.Series, title: String?, name: String?, item: M3UPlaylistItem) =
            EpisodeData(
                season = type.season.toString(),
                episodeNum = type.episode.toString(),
                episode = type.episode.toString(),
                title = title,
                name = name,
                streamUrl = item.url,
                image = item.logo,
            )
    }
}
