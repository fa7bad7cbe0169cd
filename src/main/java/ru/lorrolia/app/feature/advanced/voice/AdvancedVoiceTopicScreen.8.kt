/*
 * Draws one voice-channel participant as a fixed-height card with two layouts: a full-card video
 * renderer when VoiceCameraTileUi.shouldShowFullCardVideo allows it, otherwise an avatar, name and
 * mic status column. ParticipantTile resolves a single visual state from the speaking and muted
 * flags. It passes that state to the avatar and mic-row helpers so that the border, background,
 * icon and text colors all agree. The layout choice also decides the gestures and test tags: in
 * video mode a tap opens fullscreen and a long press or the corner button opens the menu, while in
 * the plain card a tap opens the menu.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.compose.AsyncImage
import org.webrtc.RendererCommon
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.ui.components.LorroliaPicture
import ru.lorrolia.app.core.ui.components.LorroliaPictures

/**
 * Shared by the clip, background and border below so their rounded edges line up; internal so
 * other files in the module can use the same corner radius.
 */
internal val ParticipantCardShape = RoundedCornerShape(VoiceCameraTileUi.participantTileCornerRadius)

@Composable
private fun ParticipantTile(
    participant: AdvancedVoiceUiParticipant,
    localCameraFirstFrame: Boolean,
    localCameraError: String?,
    localCameraFront: Boolean,
    onOpenWebcamFullscreen: () -> Unit,
    onOpenMenu: () -> Unit,
    imageLoader: ImageLoader,
) {
    // Resolved once and handed down to the helpers, so every color and icon on the card comes from
    // the same state.
    val visualState = VoiceSpeakingVisualPolicy.resolve(participant.speaking, participant.muted)
    val targetBorder = when (visualState) {
        VoiceParticipantVisualState.Speaking -> Color(0xFF3DDC84)
        VoiceParticipantVisualState.Muted -> Color(0xFFFF6B6B).copy(alpha = 0.55f)
        VoiceParticipantVisualState.Idle -> Color.Transparent
    }
    // Animates toward the target over 160 ms, so going from Speaking to Idle fades the border to
    // transparent instead of snapping.
    val borderColor by animateColorAsState(
        targetValue = targetBorder,
        animationSpec = tween(160),
        label = "voiceSpeakingBorder",
    )
    // Width is not animated, so it changes at once while the color is still fading.
    val borderWidth = if (visualState == VoiceParticipantVisualState.Speaking) 3.dp else 2.dp
    // The decision rests only on the webcam flag, whether a video track object exists, and the
    // screen-sharing flag. Camera errors and first-frame state do not change the layout; they only
    // change the hint text.
    val showWebcamLayout = VoiceCameraTileUi.shouldShowFullCardVideo(
        webcamOn = participant.webcamOn,
        hasWebcamTrack = participant.webcamVideoTrack != null,
        screenSharing = participant.screenSharing,
    )
    // Order matters: a local session with both an error and no first frame shows the error text,
    // because the error case is checked first. Camera hints apply only to the local session;
    // remote participants go straight to the state label. A blank error string counts as no error.
    // The result is used only as statusText in the video layout.
    val videoHint = when {
        showWebcamLayout && participant.isLocalSession && !localCameraError.isNullOrBlank() ->
            "Не удалось получить изображение с камеры"
        showWebcamLayout && participant.isLocalSession && !localCameraFirstFrame ->
            "Камера подключается…"
        else -> when (visualState) {
            VoiceParticipantVisualState.Muted -> "Без звука"
            VoiceParticipantVisualState.Speaking -> "Говорит"
            VoiceParticipantVisualState.Idle -> "В канале"
        }
    }
    // Outside video mode the content is clipped to the card shape. In video mode the shape is
    // still given to the background and border, but the content is not clipped.
    val tileModifier = Modifier
        .fillMaxWidth()
        .height(VoiceCameraTileUi.participantTileHeight)
        .then(
            if (!showWebcamLayout) {
                Modifier.clip(ParticipantCardShape)
            } else {
                Modifier
            },
        )
        .background(
            color = if (showWebcamLayout) {
                Color.Black
            } else if (visualState == VoiceParticipantVisualState.Speaking) {
                LorroliaColors.primaryBright.copy(alpha = 0.16f)
            } else {
                LorroliaColors.surfaceElevated
            },
            shape = ParticipantCardShape,
        )
        .border(
            width = borderWidth,
            color = borderColor,
            shape = ParticipantCardShape,
        )
        .then(
            if (showWebcamLayout) {
                Modifier
                    .combinedClickable(
                        onClick = onOpenWebcamFullscreen,
                        onLongClick = onOpenMenu,
                    )
                    .testTag("voice_webcam_tile")
            } else {
                Modifier
                    .clickable(onClick = onOpenMenu)
                    .testTag("voice_participant_tile")
            },
        )

    Box(modifier = tileModifier) {
        if (showWebcamLayout) {
            // The image is mirrored only for the local session with the front camera. The session
            // key is prefixed with "tile:", so it differs from the bare session key.
            VoiceVideoRendererBound(
                track = participant.webcamVideoTrack,
                mirror = participant.isLocalSession && localCameraFront,
                scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL,
                videoPresentationKey = VoiceCameraTileUi.VideoPresentation.Tile,
                participantSessionKey = "tile:${participant.sessionKey}",
                displayName = participant.displayName,
                subtitle = participant.subtitle,
                statusText = videoHint,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("voice_webcam_tile_renderer"),
            )
        } else {
            // The content is centered in the padded card: a 52 dp avatar, the name and subtitle,
            // then the mic row, with 8 dp and 4 dp gaps.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(VoiceCameraTileUi.participantTilePadding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ParticipantAvatarLetter(participant, visualState, imageLoader)
                Spacer(Modifier.height(8.dp))
                ParticipantIdentityTexts(participant, compact = false)
                Spacer(Modifier.height(4.dp))
                ParticipantMicStatusRow(participant, visualState, compact = false)
            }
        }

        // The badge is drawn in both layouts at the top-start corner, and only when staffRole
        // returns a descriptor for the role.
        LorroliaPictures.staffRole(participant.role)?.let { role ->
            LorroliaPicture(
                descriptor = role,
                size = 24.dp,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp),
            )
        }
        // The menu button appears only in video mode, because there a tap opens fullscreen; in the
        // plain card a tap already opens the menu.
        if (showWebcamLayout) {
            IconButton(
                onClick = onOpenMenu,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(36.dp)
                    .testTag("voice_tile_menu"),
            ) {
                Icon(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = "Действия по участнику",
                    tint = Color.White,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

/**
 * A non-null avatarUrl shows the loaded image; otherwise a circle with the first letter is tinted
 * by state. Both are 52 dp, so the column keeps the same height either way.
 */
@Composable
private fun ParticipantAvatarLetter(
    participant: AdvancedVoiceUiParticipant,
    visualState: VoiceParticipantVisualState,
    imageLoader: ImageLoader,
) {
    val avatarRef = participant.avatarUrl
    if (avatarRef != null) {
        // Coil loads the request built from the avatar reference, crop-scaled into the circle; it
        // has no content description because the name is shown below it.
        AsyncImage(
            model = ru.lorrolia.app.core.ui.avatarImageRequestForRef(avatarRef),
            imageLoader = imageLoader,
            contentDescription = null,
            modifier = Modifier.size(52.dp).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(
                    when (visualState) {
                        // Idle falls to the else branch, which uses a translucent border color.
                        VoiceParticipantVisualState.Speaking -> LorroliaColors.primaryBright.copy(alpha = 0.28f)
                        VoiceParticipantVisualState.Muted -> LorroliaColors.statusWarning.copy(alpha = 0.22f)
                        else -> LorroliaColors.surfaceBorder.copy(alpha = 0.65f)
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) on an empty display name gives an empty string, so the circle shows no
            // letter.
            Text(
                text = participant.displayName.take(1).uppercase(),
                color = LorroliaColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * compact only shrinks the fonts; every call in this file passes false.
 */
@Composable
private fun ParticipantIdentityTexts(
    participant: AdvancedVoiceUiParticipant,
    compact: Boolean,
) {
    // Limited to one line with an ellipsis, so long names do not change the fixed card height.
    Text(
        text = participant.displayName,
        color = LorroliaColors.textPrimary,
        fontSize = if (compact) 12.sp else 14.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        textAlign = TextAlign.Center,
    )
    // When the subtitle is null no second line is drawn, so the column gets shorter and stays
    // centered.
    participant.subtitle?.let { subtitle ->
        Text(
            text = subtitle,
            color = LorroliaColors.textMuted,
            fontSize = if (compact) 10.sp else 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The icon and the color come from the visual state, while the label comes from
 * participant.micStatusText, which the state does not change.
 */
@Composable
private fun ParticipantMicStatusRow(
    participant: AdvancedVoiceUiParticipant,
    visualState: VoiceParticipantVisualState,
    compact: Boolean,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Muted is checked before Speaking, so the MicOff icon wins if the policy ever reports
        // Muted.
        Icon(
            imageVector = when {
                visualState == VoiceParticipantVisualState.Muted -> Icons.Default.MicOff
                visualState == VoiceParticipantVisualState.Speaking -> Icons.Default.GraphicEq
                else -> Icons.Default.Mic
            },
            contentDescription = null,
            tint = when (visualState) {
                VoiceParticipantVisualState.Speaking -> LorroliaColors.speechIndicator
                VoiceParticipantVisualState.Muted -> LorroliaColors.statusWarning
                VoiceParticipantVisualState.Idle -> LorroliaColors.textSecondary
            },
            modifier = Modifier.size(if (compact) 12.dp else 16.dp),
        )
        // It uses the same state-to-color mapping as the icon tint above, so the icon and the
        // label always match in color.
        Text(
            text = participant.micStatusText,
            color = when (visualState) {
                VoiceParticipantVisualState.Speaking -> LorroliaColors.speechIndicator
                VoiceParticipantVisualState.Muted -> LorroliaColors.statusWarning
                VoiceParticipantVisualState.Idle -> LorroliaColors.textSecondary
            },
            fontSize = if (compact) 10.sp else 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
