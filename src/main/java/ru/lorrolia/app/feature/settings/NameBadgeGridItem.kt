/*
 * Renders one cell of a lazy grid of name badges, taking the badge at index i from items. The cell
 * whose id equals current gets a translucent bright primary background, and every other cell gets
 * the glass color. Tapping any cell passes that cell's whole info object to onPick. Each cell
 * shows the badge picture, then a one-line title and a hint of up to two lines.
 */
package ru.lorrolia.app.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.ui.components.LorroliaPicture
import ru.lorrolia.app.feature.people.NameBadgeInfo

internal class NameBadgeGridItem(
    private val items: List<NameBadgeInfo>,
    private val current: String,
    private val onPick: (NameBadgeInfo) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) = run {
        val info = items[i]
        val isCurrent = info.id == current
        // The modifier order sets the layout: the outer padding spaces cells apart, the clip
        // rounds both the background and the click ripple, and the inner padding sits inside the
        // clickable area.
        Column(
            modifier = Modifier
                .padding(4.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (isCurrent) LorroliaColors.PrimaryBright.copy(alpha = 0.26f) else LorroliaColors.Glass)
                .clickable { onPick(info) }
                .padding(horizontal = 4.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LorroliaPicture(info.picture, 44.dp)
            Spacer(Modifier.height(6.dp))
            Text(info.title, color = LorroliaColors.TextPrimary, fontSize = 12.sp, maxLines = 1)
            // A null hint falls back to a single space, so a text line is still laid out under the
            // title.
            Text(info.hint ?: " ", color = LorroliaColors.TextSecondary, fontSize = 10.sp, maxLines = 2)
        }
    }
}
