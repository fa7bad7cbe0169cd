/*
 * Draws one selectable cell of a topic icon grid. Each cell shows the icon from its name and
 * resource pair, highlights itself when current matches that resource, and reports the pair's name
 * through onSelect on tap.
 */
package ru.lorrolia.app.feature.advanced

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.ui.components.LorroliaPicture

class TopicIconItemContent(
    private val items: List<Pair<String, Int>>,
    private val current: Int?,
    private val onSelect: (String?) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        val (name, iconRes) = items[index]
        // Selection compares resource ids, not names: with current equal to this pair's iconRes,
        // the cell is highlighted and a tap sends null.
        val selected = current == iconRes
        Box(
            modifier = Modifier
                .padding(2.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (selected) LorroliaColors.PrimaryBright.copy(alpha = 0.3f) else Color.Transparent)
                // Tapping the selected icon clears the selection.
                .clickable { onSelect(if (selected) null else name) }
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is drawn at 30 dp inside 2 dp outer and 4 dp inner padding.
            LorroliaPicture(iconRes, 30.dp)
        }
    }
}
