/*
 * Shows an update dialog when AppUpdater reports a newer release, and runs the download and
 * install from that dialog. The composable asks for the release once, when it enters composition.
 * It shows nothing until a release is found, and nothing after the user dismisses it. It shares
 * four state holders with the private update function: the release, a saveable dismissed flag, a
 * nullable progress where null means idle, and a status message. update checks the install
 * permission first, then downloads in the composition's coroutine scope, and clears progress
 * before installing or after a failed download.
 */
package ru.lorrolia.app.core.update

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lorrolia.app.core.design.LorroliaColors

/** Запрос на обновление приложения. Показывается, если доступна версия новее установленной. */
@Composable
fun AppUpdatePrompt() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val release = remember { mutableStateOf<AppUpdater.Release?>(null) }
    // Only this flag uses rememberSaveable, so a dismissed dialog stays hidden across
    // configuration changes while the release, progress and message start over.
    val dismissed = rememberSaveable { mutableStateOf(false) }
    val progress = remember { mutableStateOf<Float?>(null) }   // null — не скачиваем
    val message = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        release.value = AppUpdater.newerRelease()
    }

    // When newerRelease yields null, the composable emits no UI at all.
    val found = release.value ?: return
    if (dismissed.value) return
    val downloading = progress.value != null

    AlertDialog(
        onDismissRequest = { if (!downloading) dismissed.value = true },
        title = { Text("Доступна новая версия LORROLIA ${found.versionName}") },
        text = {
            Column {
                Text(
                    found.notes
                        ?: "Обновление встанет поверх этой версии: вход, переписка и музыка сохранятся."
                )
                if (downloading) {
                    Spacer(Modifier.height(14.dp))
                    LinearProgressIndicator(
                        progress = { progress.value ?: 0f },
                        modifier = Modifier.fillMaxWidth(),
                        color = LorroliaColors.PrimaryBright
                    )
                }
                message.value?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = LorroliaColors.TextSecondary)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { update(context, scope, message, progress) },
                enabled = !downloading
            ) { Text(if (downloading) "Скачивание…" else "Обновить") }
        },
        dismissButton = {
            if (!downloading) {
                TextButton(onClick = { dismissed.value = true }) { Text("Позже") }
            }
        }
    )
}

private fun update(
    context: Context,
    scope: CoroutineScope,
    message: MutableState<String?>,
    progress: MutableState<Float?>
) {
    // This branch starts no download and leaves progress null, so the button stays enabled for the
    // retry the message asks for.
    if (!AppUpdater.canInstall(context)) {
        // нет разрешения на установку — отправляем в настройки; повторное нажатие продолжит
        message.value = "Разрешите LORROLIA устанавливать приложения, вернитесь сюда и нажмите «Обновить» ещё раз."
        AppUpdater.openInstallPermission(context)
        return
    }

    message.value = null
    // Setting 0f before launching disables the confirm button at once, so a quick second tap
    // cannot start a second download.
    progress.value = 0f
    scope.launch {
        runCatching { AppUpdater.download(context) { progress.value = it } }
            .onSuccess { apk ->
                progress.value = null
                runCatching { AppUpdater.install(context, apk) }
                    .onFailure { message.value = "Не удалось открыть установку" }
            }
            .onFailure {
                progress.value = null
                message.value = "Не удалось скачать обновление. Проверьте интернет."
            }
    }
}
