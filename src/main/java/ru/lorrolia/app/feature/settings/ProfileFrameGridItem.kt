/*
 * Renders one cell of a lazy grid of profile frames, showing the user's own avatar inside the
 * frame at index i with the frame title below. The cell whose key equals selectedFrame gets a
 * translucent bright primary background at 0.30 alpha, while the other cells get the glass color.
 * Tapping a cell reports only the frame key to onFrame. Every cell draws the same avatarKey
 * through the shared imageLoader, so the frame is what changes from cell to cell.
 */
package ru.lorrolia.app.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

import coil3.ImageLoader

import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar
import ru.lorrolia.app.feature.people.FramedAvatar
import ru.lorrolia.app.feature.people.ProfileFrameInfo

internal class ProfileFrameGridItem(
    private val items: List<ProfileFrameInfo>,
    private val selectedFrame: String,
    private val onFrame: (String) -> Unit,
    private val avatarKey: String,
    private val imageLoader: ImageLoader
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) = run {
        val info = items[i]
        val selected = info.key == selectedFrame
        Column(
            modifier = Modifier
                .padding(4.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (selected) LorroliaColors.PrimaryBright.copy(alpha = 0.30f) else LorroliaColors.Glass)
                .clickable { onFrame(info.key) }
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The frame and the inner avatar are both given 44 dp.
            FramedAvatar(frame = info.key, size = 44.dp) {
                LorroliaDialogAvatar(
                    kind = DialogKind.Direct,
                    avatarKey = avatarKey,
                    imageLoader = imageLoader,
                    size = 44.dp
                )
            }
            // The title is capped to one line and sits 4 dp below the framed avatar.
            Text(
                info.title,
                color = LorroliaColors.TextPrimary,
                fontSize = 11.sp,
                maxLines = 1,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}
