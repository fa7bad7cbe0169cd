/*
 * Renders one attachment chip for a given list index: an 84dp rounded tile whose body depends on
 * the item's kind, with a close button in the top-end corner. The item is looked up in the held
 * list by index, so callers must pass indices within that list. Photos and videos load their uri
 * through the shared image loader, and videos add a centred camera icon. Any other kind shows a
 * file tile with the display name. Tapping the close button calls onRemove with the item's localId
 * through a remembered GroupAttachmentRemoveAction.
 */
package ru.lorrolia.app.feature.groupchat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.feature.groupchat.GroupAttachmentUi

class GroupAttachmentItemContent(
    private val items: List<GroupAttachmentUi>,
    private val imageLoader: ImageLoader,
    private val onRemove: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexing throws if index is outside items, since no bounds check is done here.
        val it = items[index]
        // Clip comes before background so the glass fill is rounded too. The test tag embeds
        // localId so each chip can be found by its id.
        Box(
            modifier = Modifier
                .size(84.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(LorroliaColors.Glass)
                .testTag("gc_attachment_chip_${it.localId}"),
            contentAlignment = Alignment.TopStart,
        ) {
            // Kind is matched by exact string, so any value other than the three listed, including
            // different casing, falls to the generic file tile.
            when (it.kind) {
                "photo" -> AsyncImage(
                    modifier = Modifier.fillMaxSize(),
                    model = it.uri,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    imageLoader = imageLoader,
                )
                "video" -> {
                    // The inner Box centres the camera icon over the full-size thumbnail. The icon
                    // is drawn after the image, so it sits on top.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        AsyncImage(
                            modifier = Modifier.fillMaxSize(),
                            model = it.uri,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            imageLoader = imageLoader,
                        )
                        Icon(
                            modifier = Modifier.size(28.dp),
                            imageVector = Icons.Filled.Videocam,
                            contentDescription = null,
                            tint = LorroliaColors.TextPrimary,
                        )
                    }
                }
                "music" -> AttachmentFileTile(icon = Icons.Filled.AudioFile, label = it.displayName)
                else -> AttachmentFileTile(
                    icon = Icons.AutoMirrored.Filled.InsertDriveFile,
                    label = it.displayName,
                )
            }
            // Keyed on onRemove and the item, the remembered action is rebuilt only when either
            // changes. Align TopEnd overrides the outer TopStart default for this button alone.
            IconButton(
                onClick = remember(onRemove, it) { GroupAttachmentRemoveAction(onRemove, it) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(28.dp)
                    .padding(2.dp)
                    .background(LorroliaColors.Background.copy(alpha = 0.7f), CircleShape)
                    .testTag("gc_attachment_remove_${it.localId}"),
                content = {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                    )
                },
            )
        }
    }
}
