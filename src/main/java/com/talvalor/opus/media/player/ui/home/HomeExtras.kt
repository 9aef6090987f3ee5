package com.talvalor.opus.media.player.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvalor.opus.media.player.R
import com.talvalor.opus.media.player.models.ContinueWatchingItem
import com.talvalor.opus.media.player.models.HomeItemConvertible
import com.talvalor.opus.media.player.ui.components.RemoteImage
import com.talvalor.opus.media.player.ui.components.initials
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.components.str
import com.talvalor.opus.media.player.ui.components.win
import com.talvalor.opus.media.player.ui.epg.ProgramProgress
import com.talvalor.opus.media.player.ui.theme.OpusColors

/**
 * One titled, horizontally scrolling row of home items. The see-all link shows only when
 * [onSeeAll] is given.
 */
@Composable
fun ItemRow(
    title: String,
    items: List<HomeItemConvertible>,
    progress: (HomeItemConvertible) -> Double?,
    onSelect: (HomeItemConvertible) -> Unit,
    wideProgressCards: Boolean = true,
    onSeeAll: (() -> Unit)? = null,
) {
    val content = remember(items, onSelect, progress, wideProgressCards) {
        ItemRowContent(items, onSelect, progress, wideProgressCards)
    }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (onSeeAll != null) {
                Text(
                    win("win_see_all"),
                    color = OpusColors.magentaSoft,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.pressable(onClick = onSeeAll),
                )
            }
        }
        // Items are deduplicated by render key before they reach a row, so the keys are unique.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(
                items.size,
                key = ItemRowKey(HomeItemConvertible::homeItemRenderKey, items),
                contentType = ItemRowContentType(ItemRowDefaultContentType, items),
            ) { content(this, it) }
        }
    }
}

/** A live channel: its logo on a 16:9 tile with a live badge, the name below. */
@Composable
fun LiveCard(item: HomeItemConvertible, onClick: () -> Unit) {
    Column(
        modifier = Modifier.width(200.dp).pressable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp))
                .background(OpusColors.surfaceRaised),
            contentAlignment = Alignment.Center,
        ) {
            // Logos are fitted with room around them, not cropped like posters.
            RemoteImage(item.homeItemImageURL, Modifier.fillMaxSize().padding(20.dp), ContentScale.Fit, initials(item.homeItemName))
            Text(
                str(R.string.live).uppercase(),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(OpusColors.magenta)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        CardTitle(item.homeItemName)
    }
}

/** A started title: a 16:9 still with its progress rail, the name below. */
@Composable
fun WideCard(item: HomeItemConvertible, progress: Double, onClick: () -> Unit) {
    Column(
        modifier = Modifier.width(280.dp).pressable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ProgressStill(item.homeItemImageURL, item.homeItemName, progress)
        CardTitle(item.homeItemName)
    }
}

/**
 * A continue-watching entry: the still plays on press; details, favourite and hide sit under the
 * title.
 */
@Composable
fun ContinueCard(
    item: ContinueWatchingItem,
    progress: Double?,
    isFavorite: Boolean,
    onPlay: () -> Unit,
    onDetails: () -> Unit,
    onToggleFavorite: () -> Unit,
    onHide: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(modifier = Modifier.pressable(onClick = onPlay), contentAlignment = Alignment.Center) {
            ProgressStill(item.homeItemImageURL, item.name, progress)
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).background(Color(0x99000000)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.PlayArrow, str(R.string.play), Modifier.size(24.dp), Color.White)
            }
        }
        CardTitle(item.name)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CardAction(Icons.Filled.Info, win("win_details"), onDetails)
            CardAction(
                if (isFavorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                str(if (isFavorite) R.string.remove_from_favorites else R.string.add_to_favorites),
                onToggleFavorite,
            )
            CardAction(Icons.Filled.VisibilityOff, str(R.string.hide_from_continue_watching), onHide)
        }
    }
}

/** 16:9 cropped image with a progress rail along its bottom when progress is above zero. */
@Composable
private fun ProgressStill(imageUrl: String?, name: String?, progress: Double?) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(10.dp))
            .background(OpusColors.surfaceRaised),
    ) {
        RemoteImage(imageUrl, Modifier.fillMaxSize(), ContentScale.Crop, initials(name))
        if (progress != null && progress > 0.0) {
            ProgramProgress(
                progress.toFloat(),
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp),
            )
        }
    }
}

@Composable
private fun CardTitle(name: String?) {
    Text(
        name ?: "",
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Small square icon button; the label is its content description. */
@Composable
private fun CardAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(OpusColors.surfaceRaised)
            .pressable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, Modifier.size(16.dp), OpusColors.textSecondary)
    }
}
