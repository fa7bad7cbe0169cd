package ru.lorrolia.app.feature.advanced.voice

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import coil3.ImageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.webrtc.RendererCommon
import ru.lorrolia.app.core.design.LorroliaColors

// Grid content of one participant page, keyed by the participant session.
private fun LazyGridScope.voiceParticipantPageItems(
    participants: List<AdvancedVoiceUiParticipant>,
    muted: Boolean,
    focusedSessionKey: String,
    controlsEnabled: Boolean,
    onFocusParticipant: (AdvancedVoiceUiParticipant) -> Unit,
    onToggleWebcamPressParticipant: (AdvancedVoiceUiParticipant) -> Unit,
    imageLoader: ImageLoader,
) {
    // Keying by session keeps each tile's state with its participant when the list reorders.
    // Duplicate session keys make the lazy grid throw.
    items(participants, key = { it.sessionKey }) { participant ->
        VoiceParticipantTile(
            participant,
            muted,
            focusedSessionKey,
            controlsEnabled,
            onFocusParticipant,
            onToggleWebcamPressParticipant,
            imageLoader,
        )
    }
}

private fun scrollToParticipantPage(scope: CoroutineScope, pagerState: PagerState, page: Int) {
    // animateScrollToPage suspends, so it runs in the given scope and stops if that scope is
    // cancelled.
    scope.launch { pagerState.animateScrollToPage(page) }
}

@Composable
private fun RowScope.SpeakingNowButtonLabel(speakerName: String) {
    // One line with ellipsis, so a long name cannot make the button taller.
    Text(
        text = "Говорит: $speakerName",
        color = LorroliaColors.PrimaryBright,
        fontSize = 12.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

// Hides the system bars while the webcam is shown fullscreen.
@Composable
private fun VoiceWebcamFullscreenSystemBars(active: Boolean) {
    val view = LocalView.current
    // Keyed on active, so the effect reruns whenever fullscreen toggles. onDispose shows the bars
    // again both when active turns false and when this leaves composition.
    DisposableEffect(active) {
        // If the view's context is not an Activity, window and controller stay null and the bars
        // are left unchanged.
        val window = (view.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        if (active && window != null && controller != null) {
            // Lets content draw behind the bar area instead of being inset by it.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // A swipe brings the bars back only briefly; they hide again by themselves.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            VoiceFullscreenVideoDiag.captureWindowFromView(view)
        }
        onDispose {
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}

@Composable
private fun TrueWebcamFullscreen(
    participant: AdvancedVoiceUiParticipant,
    muted: Boolean,
    webcamOn: Boolean,
    screenSharing: Boolean,
    controlsEnabled: Boolean,
    onToggleMute: () -> Unit,
    onToggleWebcam: () -> Unit,
    onToggleScreenShare: () -> Unit,
    onLeave: () -> Unit,
    localCameraFront: Boolean,
    modifier: Modifier = Modifier,
) {
    val view = LocalView.current
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .onGloballyPositioned { coords ->
                val positionInWindow = coords.positionInWindow()
                VoiceFullscreenVideoDiag.logRoot(
                    coords.size.width,
                    coords.size.height,
                    positionInWindow.x.toInt(),
                    positionInWindow.y.toInt(),
                )
                VoiceFullscreenVideoDiag.captureWindowFromView(view)
            }
            .testTag("voice_webcam_fullscreen"),
    ) {
        // Mirroring applies only to the local participant's front camera. The tag carries the
        // session key so each participant gets its own fullscreen renderer id.
        VoiceVideoRendererBound(
            participant.webcamVideoTrack,
            participant.isLocalSession && localCameraFront,
            Modifier.matchParentSize(),
            RendererCommon.ScalingType.SCALE_ASPECT_FILL,
            VoiceCameraTileUi.VideoPresentation.Fullscreen,
            "fullscreen:${participant.sessionKey}",
            null,
            null,
            null,
        )

        // Placed after the renderer so it draws on top of the video. navigationBarsPadding keeps
        // it clear of the bar when a swipe reveals it.
        VoiceControls(
            muted,
            webcamOn,
            screenSharing,
            controlsEnabled,
            onToggleMute,
            onToggleWebcam,
            onToggleScreenShare,
            onLeave,
            true,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 24.dp)
                .testTag("voice_fullscreen_controls_island"),
        )
    }
}
