package ru.lorrolia.app.core.debug

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.lorrolia.app.core.design.LorroliaColors

// Button contents; the buttons and their click handlers live in the host composable.
val openReportButton: @Composable RowScope.() -> Unit = {
    Text("Открыть отчет", color = LorroliaColors.primaryBright)
}

/**
 * Close and Delete use textSecondary, while Open and Copy use primaryBright. This keeps the main
 * actions visually distinct.
 */
val closeButton: @Composable RowScope.() -> Unit = {
    Text("Закрыть", color = LorroliaColors.textSecondary)
}

/**
 * This heading and the text below it prompt the user about a report saved from the previous run.
 */
val crashDetectedText: @Composable () -> Unit = {
    Text("Обнаружена ошибка прошлого запуска", color = LorroliaColors.textPrimary)
}

val savedReportText: @Composable () -> Unit = {
    Text(
        "Сохранён crash report. Можно открыть и скопировать для разработчика.",
        color = LorroliaColors.textSecondary,
    )
}

val copyButton: @Composable RowScope.() -> Unit = {
    Text("Скопировать", color = LorroliaColors.primaryBright)
}

val deleteButton: @Composable RowScope.() -> Unit = {
    Text("Удалить", color = LorroliaColors.textSecondary)
}

val crashReportTitle: @Composable () -> Unit = {
    Text("Crash report", color = LorroliaColors.textPrimary)
}
