/*
 * Draws the direct-message voice composer in its two visible phases: a recording strip fed by a
 * DmVoiceComposerPhase.Recording and a playback preview fed by a DmVoiceComposerPhase.Preview.
 * Neither composable records or plays anything. They render the phase data they are given and
 * forward every button press and seek to the caller's callbacks, so nothing changes on screen
 * until the caller supplies new phase, playing or progress values. LiveMeter and
 * VoiceWaveformCanvas share one layout scheme: the width is split into equal bars separated by
 * fixed gaps, each bar's height is a floor fraction plus a scaled level, and bars are centred
 * vertically. The only local state is the waveform's drag position, held while a scrub is in
 * progress.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.data.voice.formatVoiceDuration
import ru.lorrolia.app.feature.dm.DmVoiceComposerPhase

/**
 * Recording strip. phase.locked decides which trailing control appears, and phase.cancelHint
 * recolours the cancel icon and swaps the hint text, so the caller must keep both flags current
 * for the strip to track the gesture.
 */
@Composable
fun DmVoiceRecorderBar(
    phase: DmVoiceComposerPhase.Recording,
    onCancel: () -> Unit,
    onStopLocked: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(LorroliaColors.SurfaceElevated.copy(alpha = 0.92f))
            .padding(horizontal = 10.dp, vertical = 10.dp)
            .testTag("dm_voice_recorder_bar"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cancel is present whether or not the recording is locked, and it calls onCancel
        // directly.
        IconButton(
            onClick = onCancel,
            modifier = Modifier
                .size(48.dp)
                .testTag("dm_voice_record_cancel"),
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Отменить запись",
                tint = if (phase.cancelHint) {
                    Color(0xFFFF6B6B)
                } else {
                    LorroliaColors.TextSecondary
                },
            )
        }

        // A fixed dot is shown for the whole recording and does not react to level or time.
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(Color(0xFFE53935)),
        )

        // The timer text comes from phase.elapsedMs on each recomposition, so it only advances as
        // often as the caller emits new phases.
        Text(
            text = formatVoiceDuration(phase.elapsedMs),
            style = MaterialTheme.typography.titleMedium,
            color = LorroliaColors.TextPrimary,
            modifier = Modifier.testTag("dm_voice_timer"),
        )

        // Weight 1f gives the meter whatever width the fixed-size controls leave, so its bars get
        // narrower on small screens.
        LiveMeter(
            levels = phase.liveLevels,
            modifier = Modifier
                .weight(1f)
                .height(28.dp),
        )

        // onStopLocked can only be reached while locked; before that, the same slot shows a text
        // hint instead of a button.
        if (phase.locked) {
            IconButton(
                onClick = onStopLocked,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(LorroliaColors.Glass)
                    .testTag("dm_voice_record_stop"),
            ) {
                Icon(
                    imageVector = Icons.Filled.Stop,
                    contentDescription = "Стоп",
                    tint = LorroliaColors.PrimaryBright,
                )
            }
        } else {
            Text(
                text = if (phase.cancelHint) "Отпустите для отмены" else "↑ блок",
                style = MaterialTheme.typography.labelSmall,
                color = LorroliaColors.TextSecondary,
            )
        }
    }
}

/**
 * Preview shown after recording. progressFraction drives the waveform playhead and is clamped to
 * 0..1 downstream. onSeekFraction receives the chosen position as a fraction of the whole clip,
 * not in milliseconds.
 */
@Composable
fun DmVoicePreview(
    phase: DmVoiceComposerPhase.Preview,
    playing: Boolean,
    onPlayPause: () -> Unit,
    onDelete: () -> Unit,
    onSend: () -> Unit,
    onSeekFraction: (Float) -> Unit,
    progressFraction: Float,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(LorroliaColors.SurfaceElevated.copy(alpha = 0.92f))
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .testTag("dm_voice_preview"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onPlayPause,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("dm_voice_preview_play"),
            ) {
                // The icon and its description follow the caller's playing flag, not any local
                // state, so the icon only toggles when the caller updates playing.
                Icon(
                    imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (playing) "Пауза" else "Воспроизвести",
                    tint = LorroliaColors.PrimaryBright,
                )
            }

            VoiceWaveformCanvas(
                waveform = phase.waveform,
                progress = progressFraction,
                onSeek = onSeekFraction,
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp),
            )

            // Shows the total clip length from phase.durationMs, not the current playback
            // position.
            Text(
                text = formatVoiceDuration(phase.durationMs),
                style = MaterialTheme.typography.labelLarge,
                color = LorroliaColors.TextSecondary,
            )
        }

        // Delete and send sit right-aligned in declaration order, with delete first.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = onDelete,
                modifier = Modifier.testTag("dm_voice_preview_delete"),
                content = { Text("Удалить") },
            )
            TextButton(
                onClick = onSend,
                modifier = Modifier.testTag("dm_voice_preview_send"),
                content = { Text("Отправить") },
            )
        }
    }
}

@Composable
fun LiveMeter(
    levels: List<Float>,
    modifier: Modifier = Modifier,
) {
    // With no samples yet, the meter draws 14 flat placeholder bars, which also keeps barCount
    // above zero for the width division below.
    val displayLevels = levels.ifEmpty { List(14) { 0.08f } }
    Canvas(modifier = modifier) {
        val barCount = displayLevels.size
        val gap = 2.dp.toPx()
        // Example: a width of 300 px with 14 bars and 2 px gaps gives (300 - 26) / 14 ≈ 19.6 px
        // per bar. The 1 px floor keeps bars visible on very narrow widths, where they may then
        // run past the right edge.
        val barWidth = ((size.width - gap * (barCount - 1)) / barCount).coerceAtLeast(1f)
        // Height is 12% of the canvas plus 88% scaled by the clamped level, at least 2 px, so a
        // level of 0.5 gives 56% height. Alpha rises from 0.55 at level 0 to 0.9 at level 1.
        displayLevels.forEachIndexed { index, level ->
            val h = (size.height * (0.12f + level.coerceIn(0f, 1f) * 0.88f))
                .coerceAtLeast(2f)
            val top = (size.height - h) / 2f
            drawRoundRect(
                color = LorroliaColors.PrimaryBright.copy(alpha = 0.55f + level * 0.35f),
                topLeft = Offset(index * (barWidth + gap), top),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(2f),
            )
        }
    }
}

/**
 * Seekable waveform. Taps seek at once, drags update only the local highlight and seek once on
 * release, and bar colouring shows either progress or the drag position.
 */
@Composable
fun VoiceWaveformCanvas(
    waveform: List<Float>,
    progress: Float,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
    activeColor: Color = LorroliaColors.PrimaryBright,
    inactiveColor: Color = LorroliaColors.TextDisabled.copy(alpha = 0.55f),
) {
    // While dragging we render a transient finger-follow position so the
    // playhead glides under the user's thumb without seeking on every event.
    // -1 = "use the live [progress]".
    val dragFraction = remember { mutableFloatStateOf(-1f) }
    // Gesture handlers outlive recompositions, so they read the latest seek callback from here.
    val currentOnSeek = rememberUpdatedState(onSeek)
    // A drag position, when set, overrides progress so the highlight follows the finger instead of
    // waiting for playback updates.
    val effectiveFraction = if (dragFraction.floatValue >= 0f) {
        dragFraction.floatValue
    } else {
        progress.coerceIn(0f, 1f)
    }
    // An empty waveform falls back to 48 uniform low bars, so the preview still has a surface to
    // tap and drag.
    val bars = if (waveform.isEmpty()) List(48) { 0.15f } else waveform

    // ONE Canvas owns both the visuals and the gestures. A tap seeks to the
    // exact bar under the finger; a drag scrubs live (`dragFraction` follows
    // the thumb) and commits a single `onSeek` on release. The playhead is
    // derived purely from `(index + 0.5) / barCount <= fraction`, so it is
    // pinned to the bar under the finger by construction.
    Canvas(
        modifier = modifier
            .pointerInput(Unit) {
                // The tap fraction is the x offset over the element width, clamped to 0..1. On a
                // canvas 200 px wide, a tap at x = 50 seeks to 0.25.
                detectTapGestures(
                    onTap = { offset ->
                        val frac = (offset.x / size.width).coerceIn(0f, 1f)
                        currentOnSeek.value(frac)
                    },
                )
            }
            .pointerInput(Unit) {
                // onDragEnd seeks only if a drag position was set, then clears it. onDragCancel
                // clears it without calling onSeek, so an interrupted scrub produces no seek.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        dragFraction.floatValue =
                            (offset.x / size.width).coerceIn(0f, 1f)
                    },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        dragFraction.floatValue =
                            (change.position.x / size.width).coerceIn(0f, 1f)
                    },
                    onDragEnd = {
                        val frac = dragFraction.floatValue
                        if (frac >= 0f) currentOnSeek.value(frac)
                        dragFraction.floatValue = -1f
                    },
                    onDragCancel = {
                        dragFraction.floatValue = -1f
                    },
                )
            },
    ) {
        // The floor of one bar only guards the division, since the fallback above means bars is
        // never empty here.
        val barCount = bars.size.coerceAtLeast(1)
        val gap = 1.5.dp.toPx()
        val barWidth =
            ((size.width - gap * (barCount - 1)) / barCount).coerceAtLeast(1f)
        // Heights use an 18% floor plus 82% scaled by the clamped level, so silent stretches still
        // show bars to aim at.
        bars.forEachIndexed { index, level ->
            val h = (size.height * (0.18f + level.coerceIn(0f, 1f) * 0.82f))
                .coerceAtLeast(2f)
            val top = (size.height - h) / 2f
            // Example with 48 bars and fraction 0.5: bar 23 has centre 23.5 / 48 ≈ 0.490 and is
            // active, while bar 24 has centre 24.5 / 48 ≈ 0.510 and is inactive, so exactly the
            // first 24 bars are lit.
            val center = (index + 0.5f) / barCount
            val color = if (center <= effectiveFraction) activeColor else inactiveColor
            drawRoundRect(
                color = color,
                topLeft = Offset(index * (barWidth + gap), top),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(1.5f),
            )
        }
    }
}
