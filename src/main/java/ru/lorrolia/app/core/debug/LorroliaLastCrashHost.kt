/*
 * Shows, in debug builds only, a pair of dialogs for the crash report saved by a previous run. The
 * host reads the report once into remembered state and first offers a prompt. From the prompt it
 * opens a scrollable report dialog that can copy the text or delete it, and deleting clears the
 * state so nothing is drawn. The top-level composable values supply the fixed texts that the
 * dialogs use as titles, bodies and button contents.
 */
package ru.lorrolia.app.core.debug

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorrolia.app.BuildConfig
import ru.lorrolia.app.core.design.LorroliaColors

// Button contents; the buttons and their click handlers live in the host composable.
val openReportButton: @Composable RowScope.() -> Unit = {
    Text("Открыть отчет", color = LorroliaColors.PrimaryBright)
}

val closeButton: @Composable RowScope.() -> Unit = {
    Text("Закрыть", color = LorroliaColors.TextSecondary)
}

val crashDetectedText: @Composable () -> Unit = {
    Text("Обнаружена ошибка прошлого запуска", color = LorroliaColors.TextPrimary)
}

val savedReportText: @Composable () -> Unit = {
    Text(
        "Сохранён crash report. Можно открыть и скопировать для разработчика.",
        color = LorroliaColors.TextSecondary,
    )
}

val copyButton: @Composable RowScope.() -> Unit = {
    Text("Скопировать", color = LorroliaColors.PrimaryBright)
}

val deleteButton: @Composable RowScope.() -> Unit = {
    Text("Удалить", color = LorroliaColors.TextSecondary)
}

val crashReportTitle: @Composable () -> Unit = {
    Text("Crash report", color = LorroliaColors.TextPrimary)
}

/**
 * Debug surface for the last recorded crash file.
 */
@Composable
fun LorroliaLastCrashHost() {
    // Release builds return before any file is read, so this host never calls the crash recorder
    // there.
    if (!BuildConfig.DEBUG) return
    val ctx = LocalContext.current
    // remember limits the read to the first composition, so a crash written later is not shown
    // until the host leaves composition and enters it again.
    var text by remember { mutableStateOf<String?>(LorroliaCrashRecorder.readLastCrash(ctx)) }
    // The prompt starts open only when a report existed at that first read.
    var showCrashPrompt by remember { mutableStateOf(text != null) }
    var showCrashReport by remember { mutableStateOf(false) }
    // With no report, or after deletion, nothing below is composed; crash is the non-null snapshot
    // that the report dialog displays.
    val crash = text ?: return

    if (showCrashPrompt) {
        // Confirming opens the report dialog without closing the prompt, so both dialogs can be
        // composed at the same time.
        AlertDialog(
            onDismissRequest = { showCrashPrompt = false },
            confirmButton = { TextButton(onClick = { showCrashReport = true }, content = openReportButton) },
            dismissButton = { TextButton(onClick = { showCrashPrompt = false }, content = closeButton) },
            title = crashDetectedText,
            text = savedReportText,
        )
    }

    if (showCrashReport) {
        // Copy leaves both dialogs open. Delete removes the file and resets all three state
        // values, so on recomposition the early return above hides everything.
        AlertDialog(
            onDismissRequest = { showCrashReport = false },
            confirmButton = {
                TextButton(onClick = { LorroliaCrashRecorder.copyLastCrashToClipboard(ctx) }, content = copyButton)
            },
            dismissButton = {
                TextButton(onClick = {
                    LorroliaCrashRecorder.deleteLastCrash(ctx)
                    text = null
                    showCrashReport = false
                    showCrashPrompt = false
                }, content = deleteButton)
            },
            title = crashReportTitle,
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Small 11 sp text in a column capped at 420 dp with vertical scrolling lets a
                    // long report fit inside the dialog.
                    Text(
                        text = crash,
                        color = LorroliaColors.TextSecondary,
                        fontSize = 11.sp,
                    )
                }
            },
        )
    }
}

/** Test hook: read last crash text without mounting a Compose tree. */
fun peekLastCrashForTests(context: Context): String? =
    LorroliaCrashRecorder.readLastCrash(context)
