/*
 * Draws the full-screen screen for a direct call and a small pill bar for a minimized one, both
 * driven by a DmCallUi snapshot, with every user action forwarded to DmCallManager. The overlay
 * picks which of the two video tracks fills the screen and which sits in the corner tile. It
 * builds a subtitle from the phase, message and reconnect flag, and shows a button row that
 * depends on the phase. Microphone, camera and screen-capture consent go through activity-result
 * launchers whose callbacks call the manager. Both composables refresh a clock once a second while
 * Connected and format elapsed time with formatDuration.
 */
package ru.lorrolia.app.feature.calls

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.automirrored.filled.StopScreenShare
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil3.ImageLoader
import kotlinx.coroutines.delay
import org.webrtc.RendererCommon
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.feature.advanced.voice.ShareQualityDialog
import ru.lorrolia.app.feature.advanced.voice.VoiceCameraTileUi
import ru.lorrolia.app.feature.advanced.voice.VoiceVideoRendererBound
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar

/**
 * The caller provides ui and passes a new snapshot to change the screen. The overlay never changes
 * call state itself; every button calls manager. It only keeps local UI state: the swap flag, the
 * dialog flag and the clock.
 */
@Composable
fun DmCallOverlay(
    manager: DmCallManager,
    ui: DmCallUi,
    imageLoader: ImageLoader,
    onMinimize: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // This launcher runs only from the Accept button when RECORD_AUDIO is not yet held. A grant
    // accepts the call, and a denial declines it, so the call does not keep ringing without a
    // microphone.
    val audioLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) manager.accept() else manager.decline()
    }
    // Only a grant turns the camera on. A denial leaves the camera state as it was.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) manager.toggleCamera()
    }
    val screenShareLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The consent Intent goes to startScreenShare. A cancelled consent (any non-OK result)
            // or a null data Intent starts nothing.
            result.data?.let(manager::startScreenShare)
        }
    }
    // The screen-share button sets this to true. Capture consent is requested only from the
    // dialog's onStart, so the quality choice always comes first.
    var shareDialog by remember { mutableStateOf(false) }
    if (shareDialog) {
        // If the projection service is null, the !! throws inside runCatching, and a failed launch
        // is swallowed the same way. In both cases the tap just does nothing.
        ShareQualityDialog(
            premium = manager.isPremium,
            onDismiss = { shareDialog = false },
            onStart = {
                shareDialog = false
                val projectionManager = context.getSystemService(MediaProjectionManager::class.java)
                runCatching { screenShareLauncher.launch(projectionManager!!.createScreenCaptureIntent()) }
            },
        )
    }
    // Активный звонок — полноэкранный: системная «назад» его не закрывает, свернуть можно только кнопкой.
    // Полноэкранный перехват кликов — чтобы прикосновения не проваливались в приложение под оверлеем.
    BackHandler(enabled = true) {}
    // This is paired with indication = null, so the full-screen click catcher below shows no
    // ripple while its empty onClick consumes the tap.
    val noRipple = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LorroliaColors.BackgroundDeep)
            .clickable(interactionSource = noRipple, indication = null) {},
    ) {
        // Видео (если есть) — на всю поверхность; собеседник большой, своя камера маленьким окошком поверх. Тап по маленькому окошку меняет их
        // местами. У аудиозвонка остаётся аватар, инфо по краям и ряд кнопок.
        val swapped = remember { mutableStateOf(false) }
        // This resets the swap whenever a track is missing. Example: swapped is true and the
        // remote video drops. Without the reset, the local track would stay big while the tile
        // showed nothing. With it, the local track returns to the tile.
        if (ui.remoteVideo == null || ui.localVideo == null) swapped.value = false
        val big = if (swapped.value) ui.localVideo else ui.remoteVideo
        val small = if (swapped.value) ui.remoteVideo else ui.localVideo
        // This is true exactly when swapped, meaning the local track is drawn big and the remote
        // one in the tile.
        val smallIsLocal = swapped.value
        if (big != null) {
            // Mirroring applies only when this renderer holds the local front-camera track. For
            // the big view, that is the swapped case.
            val mirror = smallIsLocal && ui.cameraOn && ui.cameraFront
            VoiceVideoRendererBound(
                track = big,
                mirror = mirror,
                modifier = Modifier.fillMaxSize(),
                scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL,
                presentation = VoiceCameraTileUi.VideoPresentation.Fullscreen,
                debugTag = if (smallIsLocal) "dm-call-local-big" else "dm-call-remote",
            )
        }
        if (small != null) {
            // The tile holds the local track when not swapped, so here the mirror test is the
            // negation of the big view's.
            val mirror = !smallIsLocal && ui.cameraOn && ui.cameraFront
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(12.dp)
                    .size(width = 110.dp, height = 150.dp)
                    .clip(RoundedCornerShape(14.dp)),
            ) {
                VoiceVideoRendererBound(
                    track = small,
                    mirror = mirror,
                    modifier = Modifier.fillMaxSize(),
                    scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL,
                    presentation = VoiceCameraTileUi.VideoPresentation.Tile,
                    debugTag = if (smallIsLocal) "dm-call-remote-small" else "dm-call-local",
                )
                // A transparent layer over the tile turns taps into swaps. It is enabled only
                // while a remote track exists, because a swap without one would be undone at once
                // by the reset above.
                Box(
                    Modifier
                        .fillMaxSize()
                        .clickable(enabled = ui.remoteVideo != null) { swapped.value = !swapped.value },
                )
            }
        }
        // The column is drawn after the video views, so the texts and buttons sit on top of the
        // video.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(48.dp))
            // У видеозвонка аватар не нужен — показываем только инфо по краям.
            if (ui.remoteVideo == null) {
                LorroliaDialogAvatar(
                    kind = DialogKind.Direct,
                    avatarKey = ui.peerAvatarKey,
                    imageLoader = imageLoader,
                    size = 112.dp,
                )
                Spacer(Modifier.height(16.dp))
            }
            Text(ui.peerName, color = Color.White, fontSize = 24.sp, maxLines = 1)
            Spacer(Modifier.height(6.dp))
            // This holds the last sampled wall-clock time. Writing to it recomposes the duration
            // text each second.
            val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
            // The effect is keyed on phase. The loop reads the ui captured when it launched, so
            // the loop stops by being cancelled when the phase key changes, not by its condition.
            // Outside Connected it exits at once and now keeps its last value.
            LaunchedEffect(ui.phase) {
                while (ui.phase == DmCallPhase.Connected) {
                    now.longValue = System.currentTimeMillis()
                    delay(1000)
                }
            }
            // Order matters. Ended shows its message or an empty line. Any other message outranks
            // the reconnect and phase texts. Connected, and any phase not listed here, falls to
            // the timer. Example: connectedAtMs 1000 and now 66000 give 65000 ms, shown as "1:05".
            val subtitle = when {
                ui.phase == DmCallPhase.Ended -> ui.message.orEmpty()
                ui.message != null -> ui.message.orEmpty()
                ui.reconnecting -> "Восстанавливаем связь…"
                ui.phase == DmCallPhase.Outgoing -> "Вызов…"
                ui.phase == DmCallPhase.Incoming -> "Входящий звонок"
                ui.phase == DmCallPhase.Connecting -> "Соединение…"
                else -> formatDuration(now.longValue - ui.connectedAtMs)
            }
            Text(subtitle, color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp)
            // The weighted spacer takes all the free height, which pins the button row near the
            // bottom edge.
            Spacer(Modifier.weight(1f))
            when (ui.phase) {
                DmCallPhase.Incoming -> Row(horizontalArrangement = Arrangement.spacedBy(64.dp), verticalAlignment = Alignment.Top) {
                    CallButton(icon = Icons.Filled.CallEnd, label = "Отклонить", background = Color(0xFFE53935)) { manager.decline() }
                    CallButton(icon = Icons.Filled.Call, label = "Принять", background = Color(0xFF2FB56B)) {
                        // If the microphone is already allowed, the call is accepted immediately.
                        // Otherwise audioLauncher decides between accept and decline.
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        if (granted) manager.accept() else audioLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
                // An ended call shows only its name and message, with no buttons.
                DmCallPhase.Ended -> Unit
                else -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // This row serves every phase except Incoming and Ended, so outgoing and
                    // connecting calls can already toggle media or hang up.
                    CallButton(
                        icon = if (ui.cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                        label = if (ui.cameraOn) "Выключить камеру" else "Включить камеру",
                        background = if (ui.cameraOn) LorroliaColors.PrimaryBright.copy(alpha = 0.6f) else Color.White.copy(alpha = 0.16f),
                    ) {
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        // Turning the camera off never checks permission. Turning it on asks only
                        // when CAMERA is missing, and cameraLauncher does the toggle after a
                        // grant.
                        if (ui.cameraOn || granted) manager.toggleCamera() else cameraLauncher.launch(Manifest.permission.CAMERA)
                    }
                    // Stopping calls the manager directly. Starting only opens the quality dialog.
                    CallButton(
                        icon = if (ui.screenSharing) Icons.AutoMirrored.Filled.StopScreenShare else Icons.AutoMirrored.Filled.ScreenShare,
                        label = if (ui.screenSharing) "Остановить демонстрацию" else "Демонстрация экрана",
                        background = if (ui.screenSharing) LorroliaColors.PrimaryBright.copy(alpha = 0.6f) else Color.White.copy(alpha = 0.16f),
                    ) { if (ui.screenSharing) manager.stopScreenShare() else shareDialog = true }
                    CallButton(
                        icon = if (ui.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                        label = if (ui.muted) "Включить микрофон" else "Выключить микрофон",
                        background = if (ui.muted) Color(0xFFFF6B6B) else Color.White.copy(alpha = 0.16f),
                    ) { manager.toggleMute() }
                    CallButton(
                        icon = if (ui.speakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.Filled.PhoneInTalk,
                        label = if (ui.speakerOn) "Звук в телефон" else "Звук на динамик",
                        background = if (ui.speakerOn) LorroliaColors.PrimaryBright.copy(alpha = 0.6f) else Color.White.copy(alpha = 0.16f),
                    ) { manager.toggleSpeaker() }
                    CallButton(icon = Icons.Filled.CallEnd, label = "Завершить", background = Color(0xFFE53935)) { manager.hangUp() }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
        // Кнопка «свернуть» звонка.
        if (onMinimize != null) {
            // This button is shown only when the caller passes onMinimize. Back is blocked above,
            // so this is the only way to minimize.
            IconButton(
                onClick = onMinimize,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(12.dp)
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f)),
            ) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Свернуть звонок", tint = Color.White)
            }
        }
        if (ui.cameraOn) {
            // This button is shown only while the camera is on. Its vertical span, 114 to 156 dp
            // below the status bar, lies within the corner tile's 12 to 162 dp band and overlaps
            // the tile horizontally. Because it is drawn later, taps on it reach it rather than
            // the tile's swap layer.
            IconButton(
                onClick = { manager.switchCamera() },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(end = 18.dp, top = 114.dp)
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f)),
            ) {
                Icon(Icons.Filled.FlipCameraAndroid, contentDescription = "Сменить камеру", tint = Color.White)
            }
        }
    }
}

/**
 * This pill is anchored at the bottom centre, 96 dp above the navigation bar. Tapping its body
 * calls onExpand and the red button calls onHangUp. It keeps its own once-a-second clock, the same
 * as the overlay.
 */
@Composable
fun DmCallMiniBar(ui: DmCallUi, onExpand: () -> Unit, onHangUp: () -> Unit) {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(ui.phase) {
        while (ui.phase == DmCallPhase.Connected) {
            now.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Зелёная таблетка: тап — развернуть звонок, справа — красная кнопка сброса.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(start = 12.dp, end = 12.dp, bottom = 96.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(Color(0xFF2FB56B))
                .clickable(onClick = onExpand)
                .padding(start = 18.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The duration appears only while Connected. Every other phase, including Incoming and
            // Ended, shows the calling text after the name.
            Text(ui.peerName + "  " + if (ui.phase == DmCallPhase.Connected) formatDuration(now.longValue - ui.connectedAtMs) else "Вызов…", color = Color.White, fontSize = 14.sp, maxLines = 1)
            Spacer(Modifier.size(10.dp))
            IconButton(
                onClick = onHangUp,
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFE53935)),
            ) {
                Icon(Icons.Filled.CallEnd, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
            }
        }
    }
}

/**
 * The value is cut to whole seconds and negative spans are clamped to 0. Minutes are not wrapped
 * into hours. Examples: 59999 ms gives "0:59", and 3725000 ms gives 3725 s, shown as "62:05".
 */
fun formatDuration(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    val minutes = total / 60
    val seconds = total % 60
    return "%d:%02d".format(minutes, seconds)
}

/**
 * This draws a 58 dp filled circle with a white icon. The label is used only as the content
 * description and is never drawn as text.
 */
@Composable
private fun CallButton(icon: ImageVector, label: String, background: Color, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(58.dp)
            .clip(CircleShape)
            .background(background),
    ) {
        Icon(icon, contentDescription = label, tint = Color.White)
    }
}
