/*
 * Wraps an avatar key and image loader so that calling the instance draws a direct-kind dialog
 * avatar at 44 dp.
 */
package ru.lorrolia.app.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import coil3.ImageLoader

import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar

/**
 * It holds nothing beyond its constructor values, so every call renders the same avatar.
 */
private class FrameAvatarContent(
    private val avatarKey: String,
    private val imageLoader: ImageLoader
) {
    @Composable
    operator fun invoke() = run {
        LorroliaDialogAvatar(
            kind = DialogKind.Direct,
            avatarKey = avatarKey,
            imageLoader = imageLoader,
            size = 44.dp
        )
    }
}
