package ru.lorrolia.app.feature.advanced.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

// Camera button: only moderators may turn the camera on in restricted rooms,
// and the permission is requested before the first switch-on.
private fun onCameraClick(
    context: Context,
    ui: AdvancedVoiceSessionUi,
    onError: (String) -> Unit,
    onToggleCamera: () -> Unit,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    // The room rule is checked before the permission, so users who may not use the camera are
    // never asked for it. Turning the camera off skips both checks.
    if (!ui.webcamOn && !ui.room.canUseCamera) {
        onError("Камеру в этой комнате могут включать только модераторы")
    } else if (!ui.webcamOn && !granted) {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    } else {
        onToggleCamera()
    }
}

// Screen share button: a null result stops the running share.
private fun onScreenShareClick(
    ui: AdvancedVoiceSessionUi,
    onScreenShareResult: (Intent?) -> Unit,
    onError: (String) -> Unit,
    screenSharePending: MutableState<Boolean>,
) {
    // Stopping a running share is always allowed, even where the room limits screen sharing.
    if (ui.screenSharing) {
        onScreenShareResult(null)
    } else if (!ui.room.canUseScreenShare) {
        onError("Демонстрацию экрана в этой комнате могут включать только модераторы")
    } else {
        screenSharePending.value = true
    }
}

private fun launchScreenCapture(
    context: Context,
    screenCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    onError: (String) -> Unit,
) {
    val projectionManager = context.getSystemService(MediaProjectionManager::class.java)
    // Any failure to build or launch the capture intent is caught here, including a missing
    // projection service, and is shown as an error.
    val result = runCatching {
        screenCaptureLauncher.launch(projectionManager.createScreenCaptureIntent())
    }
    if (result.exceptionOrNull() != null) {
        onError("Не удалось начать демонстрацию экрана")
    }
}
