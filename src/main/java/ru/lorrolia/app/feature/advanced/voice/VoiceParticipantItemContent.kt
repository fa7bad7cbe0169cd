/*
 * Renders one lazy-grid cell: looks up the participant at the index and draws a ParticipantTile
 * with the shared local-camera values and image loader. The tile callbacks are wrapped so each
 * reports that item's sessionKey, letting one handler serve every participant.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import coil3.ImageLoader

class VoiceParticipantItemContent(
    private val items: List<AdvancedVoiceUiParticipant>,
    private val localCameraFirstFrame: Boolean,
    private val localCameraError: String?,
    private val localCameraFront: Boolean,
    private val onOpenWebcamFullscreen: (String) -> Unit,
    private val onOpenMenu: (String) -> Unit,
    private val imageLoader: ImageLoader,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must fall within items; an index past its end throws.
        val item = items[index]
        ParticipantTile(
            participant = item,
            localCameraFirstFrame = localCameraFirstFrame,
            localCameraError = localCameraError,
            localCameraFront = localCameraFront,
            onOpenWebcamFullscreen = { onOpenWebcamFullscreen(item.sessionKey) },
            onOpenMenu = { onOpenMenu(item.sessionKey) },
            imageLoader = imageLoader,
        )
    }
}
