package com.talvalor.opus.media.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvalor.opus.media.player.models.Category
import com.talvalor.opus.media.player.ui.components.pressable
import com.talvalor.opus.media.player.ui.theme.OpusColors

// One selectable category chip of the channel strip.
@Composable
fun CategoryCard(
    cat: Category,
    selected: Boolean,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    // A null category name renders as an empty label.
    val name = cat.categoryName ?: ""
    // Clip comes before background so the fill keeps rounded corners; padding comes after
    // pressable, so the padded area also responds to presses.
    Text(
        text = name,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        color = if (selected) Color.White else OpusColors.textSecondary,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) OpusColors.magenta else Color(0x1FFFFFFF))
            .onFocusWithoutPress(onFocused)
            .pressable(onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}
