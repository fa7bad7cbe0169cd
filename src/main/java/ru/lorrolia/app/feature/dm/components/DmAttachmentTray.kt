/*
 * Shows a horizontal strip of pending direct-message attachments, with one 84dp square chip per
 * item. DmAttachmentTray hands each DmAttachmentUiModel to AttachmentChip and wraps the caller's
 * onRemove so that each chip reports its own localId. Photos and videos are drawn by AsyncImage
 * through the passed ImageLoader, while documents and music fall back to FileTile, which shows the
 * name and a formatted size. A chip's bottom overlay shows a spinner or a text label, taken from
 * statusLabel or built by progressLabel from the preparation state and progress fraction.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.feature.dm.DmAttachmentKind
import ru.lorrolia.app.feature.dm.DmAttachmentPrepState
import ru.lorrolia.app.feature.dm.DmAttachmentUiModel

/**
 * Stateless tray: the caller owns the attachment list and must drop the item itself when onRemove
 * fires with its localId.
 */
@Composable
fun DmAttachmentTray(
    attachments: List<DmAttachmentUiModel>,
    imageLoader: ImageLoader,
    onRemove: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list emits nothing, so no padding or test-tagged node takes up space above the
    // input.
    if (attachments.isEmpty()) return
    LazyRow(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .testTag("dm_attachment_tray"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keying by localId keeps each chip's composition, including its image load, attached to
        // the same attachment when others are removed; LazyRow requires these keys to be unique.
        items(attachments, key = { it.localId }) { item ->
            AttachmentChip(
                item = item,
                imageLoader = imageLoader,
                onRemove = { onRemove(item.localId) },
            )
        }
    }
}

/**
 * One fixed-size tile whose layers are painted in order: preview, then remove button, then status
 * overlay, so later layers draw over earlier ones.
 */
@Composable
private fun AttachmentChip(
    item: DmAttachmentUiModel,
    imageLoader: ImageLoader,
    onRemove: () -> Unit,
) {
    Box(
        modifier = Modifier
            .width(84.dp)
            .height(84.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(LorroliaColors.Glass)
            .border(1.dp, LorroliaColors.Border.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .testTag("dm_attachment_chip_${item.localId}"),
        contentAlignment = Alignment.TopStart,
    ) {
        when (item.kind) {
            DmAttachmentKind.Photo -> AsyncImage(
                model = item.uri,
                contentDescription = null,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            DmAttachmentKind.Video -> {
                // A video is handed to AsyncImage by the same uri as a photo, with a camera icon
                // centred on top to mark it as video.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    AsyncImage(
                        model = item.uri,
                        contentDescription = null,
                        imageLoader = imageLoader,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    Icon(
                        Icons.Filled.Videocam,
                        contentDescription = null,
                        tint = LorroliaColors.TextPrimary,
                        modifier = Modifier.size(28.dp),
                    )
                }
            }
            // Document and Music tiles differ only in their icon.
            DmAttachmentKind.Document -> FileTile(Icons.AutoMirrored.Filled.InsertDriveFile, item.displayName, item.sizeBytes)
            DmAttachmentKind.Music -> FileTile(Icons.Filled.AudioFile, item.displayName, item.sizeBytes)
        }
        // Remove button (top-right).
        IconButton(
            onClick = onRemove,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(28.dp)
                .padding(2.dp)
                .background(LorroliaColors.Background.copy(alpha = 0.7f), CircleShape)
                .testTag("dm_attachment_remove_${item.localId}"),
        ) {
            // The close icon carries the only content description on the chip, so screen readers
            // announce the remove action.
            Icon(
                Icons.Filled.Close,
                contentDescription = "Удалить вложение",
                tint = LorroliaColors.TextSecondary,
                modifier = Modifier.size(16.dp),
            )
        }
        // Progress / error overlay (bottom).
        val showStatus = item.statusLabel?.isNotBlank() == true
            || item.state == DmAttachmentPrepState.Uploading
            || item.state == DmAttachmentPrepState.Encrypting
            || item.state == DmAttachmentPrepState.Preparing

        // The overlay appears for a non-blank statusLabel or for Uploading, Encrypting or
        // Preparing; Selected, Uploaded or Failed without a label show no overlay.
        if (showStatus) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(LorroliaColors.Background.copy(alpha = 0.72f))
                    .padding(horizontal = 4.dp, vertical = 3.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A spinner is shown only when progress is null and the state is an in-progress
                // one; in that case even a non-blank statusLabel is hidden behind the spinner.
                if (item.progress == null && item.state != DmAttachmentPrepState.Uploaded &&
                    item.state != DmAttachmentPrepState.Selected && item.state != DmAttachmentPrepState.Failed
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = LorroliaColors.PrimaryBright,
                        strokeWidth = 1.5.dp,
                    )
                } else {
                    // A non-null statusLabel overrides the computed text, e.g. Failed with label
                    // "Too big" shows "Too big" instead of "Ошибка".
                    val label = item.statusLabel ?: progressLabel(item)
                    Text(
                        text = label,
                        color = LorroliaColors.TextPrimary,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Centred icon, name clipped to two lines, and an optional size line, filling the parent chip
 * minus 8dp padding.
 */
@Composable
private fun FileTile(
    icon: ImageVector,
    name: String,
    sizeBytes: Long?,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = LorroliaColors.TextSecondary)
        Text(
            text = name,
            style = MaterialTheme.typography.labelSmall,
            color = LorroliaColors.TextPrimary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The size line is left out for a null, zero or negative size.
        if (sizeBytes != null && sizeBytes > 0) {
            Text(
                text = formatSize(sizeBytes),
                style = MaterialTheme.typography.labelSmall,
                color = LorroliaColors.TextSecondary,
                maxLines = 1,
            )
        }
    }
}

/**
 * Builds the overlay text from state, adding a percentage only while uploading.
 */
private fun progressLabel(item: DmAttachmentUiModel): String {
    // Progress is read as a 0..1 fraction and truncated: 0.427 gives 42, 1.3 is clamped to 100,
    // and a negative value gives 0.
    val pct = item.progress?.let { (it * 100).toInt().coerceIn(0, 100) }
    return when (item.state) {
        DmAttachmentPrepState.Preparing -> "Подготовка…"
        DmAttachmentPrepState.Encrypting -> "Шифрование…"
        DmAttachmentPrepState.Uploading -> if (pct != null) "Загрузка $pct%" else "Загрузка…"
        DmAttachmentPrepState.Uploaded -> "Готово"
        DmAttachmentPrepState.Failed -> "Ошибка"
        // Selected yields empty text, since nothing is in progress yet.
        DmAttachmentPrepState.Selected -> ""
    }
}

/**
 * Uses 1024-based units, formatted with the default locale, so the decimal mark may be a comma.
 */
private fun formatSize(bytes: Long): String {
    // Sizes below 1024 stay in bytes: 1023 gives "1023 Б".
    if (bytes < 1024) return "$bytes Б"
    val kb = bytes / 1024.0
    // Whole kilobytes are rounded: 2048 bytes gives "2 КБ", and 1048575 bytes rounds up to "1024
    // КБ" because the kb check uses the unrounded value.
    if (kb < 1024) return "%.0f КБ".format(kb)
    val mb = kb / 1024.0
    // One decimal of megabytes: 1536000 bytes is 1500 KB, or about 1.46 MB, shown as "1.5 МБ".
    return "%.1f МБ".format(mb)
}
