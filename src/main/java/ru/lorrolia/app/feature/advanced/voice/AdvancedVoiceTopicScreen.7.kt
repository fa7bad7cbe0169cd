package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.webrtc.RendererCommon
import org.webrtc.VideoTrack
import ru.lorrolia.app.core.design.LorroliaColors

/** Поверхность surfaceElevated. */
@Composable
private fun WebcamStage(
    participant: AdvancedVoiceUiParticipant,
    localCameraFront: Boolean,
    onTap: () -> Unit,
    onClose: () -> Unit,
) {
    // Order matters: padding first leaves an outer margin, and clip comes before background so the
    // fill follows the rounded corners.
    Column(
        modifier =
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).clip(RoundedCornerShape(12.dp))
                .background(LorroliaColors.surfaceElevated)
                .testTag("voice_webcam_stage"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight takes the leftover width and pushes the close button to the end. maxLines
            // = 1 keeps a long name from making the header taller.
            Text(
                text =
                    if (participant.isLocalSession()) {
                        "Ваша камера"
                    } else {
                        "Камера: ${participant.displayName}"
                    },
                color = LorroliaColors.textSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                modifier =
                    Modifier.weight(1f)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
            )
            IconButton(
                onClick = onClose,
                modifier = Modifier.testTag("voice_webcam_stage_close"),
            ) {
                androidx.compose.material3.Icon(
                    imageVector = androidx.compose.material.icons.Icons.Rounded.Close,
                    contentDescription = "Скрыть камеру",
                    tint = LorroliaColors.textPrimary,
                )
            }
        }
        // The tap handler sits on the video box, not the column, so pressing the close button in
        // the header never also fires onTap.
        Box(
            modifier =
                Modifier.fillMaxWidth().aspectRatio(4f / 3f)
                    .clickable(onClick = onTap),
        ) {
            // Mirror only our own front camera. Remote video and the rear camera show as captured.
            // The session key in rendererKey keeps each participant's renderer apart.
            VoiceVideoRendererBound(
                track = participant.webcamVideoTrack,
                mirror = participant.isLocalSession() && localCameraFront,
                modifier = Modifier.matchParentSize(),
                scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT,
                presentation = VoiceCameraTileUi.VideoPresentation.Contain,
                rendererKey = "webcam-stage:${participant.sessionKey}",
            )
        }
    }
}

/**
 * A stage for a shared screen. The whole card, header included, responds to a tap.
 */
@Composable
private fun ScreenShareStage(
    displayName: String,
    track: VideoTrack,
    onTap: () -> Unit,
) {
    Column(
        modifier =
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).clip(RoundedCornerShape(12.dp))
                .background(LorroliaColors.surfaceElevated)
                .clickable(onClick = onTap)
                .testTag("voice_screen_stage"),
    ) {
        Text(
            text = "$displayName — демонстрация экрана",
            color = LorroliaColors.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        )
        // Never mirrored, so shared text reads the right way round.
        VoiceVideoRendererBound(
            track = track,
            mirror = false,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL,
            presentation = VoiceCameraTileUi.VideoPresentation.Contain,
            rendererKey = "screen-stage",
        )
    }
}
