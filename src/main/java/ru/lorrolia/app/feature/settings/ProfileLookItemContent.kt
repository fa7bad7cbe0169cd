/*
 * Draws one cell of a lazy grid of profile covers by acting as the grid's item-content lambda,
 * taking the grid scope and an index. It looks up the item at that index in the shared list and
 * shows the cover image with its one-line title in a rounded, clickable column. The cell is tinted
 * when its key equals selectedCover, and a tap passes the item to onCover.
 */
package ru.lorrolia.app.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.ImageLoader

import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.feature.people.ProfileCoverInfo
import ru.lorrolia.app.feature.people.ProfileCover

/**
 * Profile look grid item
 */
internal class ProfileLookItemContent(
    private val items: List<Any?>,
    private val selectedCover: String?,
    private val onCover: (ProfileCoverInfo) -> Unit,
    private val imageLoader: ImageLoader,
) : @Composable (LazyGridItemScope, Int) -> Unit
{
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The cast throws if the element at this index is not a ProfileCoverInfo, and an index
        // outside the list throws as well.
        val coverInfo = items[index] as ProfileCoverInfo
        // Uses equals, so a null selectedCover can only match an item whose key is also null.
        val coverSelected = coverInfo.key == selectedCover
        // Keyed on the callback and the item, so clickable gets the same lambda across
        // recompositions until either one changes.
        val onClick = remember(onCover, coverInfo) { { onCover(coverInfo) } }

        // Modifier order matters: the first padding spaces the cells apart, clipping before
        // background and clickable rounds both the tint and the ripple, and the last padding sits
        // inside the tinted area.
        Column(
            modifier = Modifier
                .padding(4.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    color = if (coverSelected) LorroliaColors.PrimaryBright.copy(alpha = 0.3f) else LorroliaColors.Glass,
                )
                .clickable(onClick = onClick)
                .padding(5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ProfileCover(coverInfo.key, imageLoader, Modifier.fillMaxWidth().height(58.dp))
            Text(
                text = coverInfo.title,
                color = LorroliaColors.TextPrimary,
                fontSize = 11.sp,
                maxLines = 1,

                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
