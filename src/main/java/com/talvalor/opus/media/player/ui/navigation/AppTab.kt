package com.talvalor.opus.media.player.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.vector.ImageVector
import com.talvalor.opus.media.player.R

/**
 * The main window's tabs, in the order the sidebar lists them; [titleRes] is an R.string id.
 */
enum class AppTab(val icon: ImageVector, val titleRes: Int) {
    HOME(Icons.Filled.Home, R.string.home),
    LIVE_TV(Icons.Filled.LiveTv, R.string.live_tv),
    MOVIES(Icons.Filled.Movie, R.string.movies),
    SERIES(Icons.Filled.Tv, R.string.series),
    GUIDE(Icons.Filled.CalendarMonth, R.string.program_guide),
    FAVORITES(Icons.Filled.Favorite, R.string.favorites),
    CONTINUE_WATCHING(Icons.Filled.History, R.string.continue_watching),
    SEARCH(Icons.Filled.Search, R.string.search),
    SETTINGS(Icons.Filled.Settings, R.string.settings),
}
