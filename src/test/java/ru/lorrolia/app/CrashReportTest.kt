package ru.lorrolia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.lorrolia.app.core.debug.LorroliaCrashRecorder

/**
 * The crash recorder and its dialogs (A8). A class of its own: the recorder's handler is installed once a process,
 * with the first test's files folder.
 */
@RunWith(StandInRunner::class)
class CrashReportTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aCrashIsReportedOnTheNextStartAndDeleted() {
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        launchApp()
        compose.waitForText("Обнаружена ошибка прошлого запуска")
        compose.onNodeWithText("Открыть отчет").performClick()
        compose.onNodeWithText("Crash report").assertExists()
        compose.onNodeWithText("exception=java.lang.IllegalStateException", substring = true).assertExists()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitForIdle()
        assertNull(LorroliaCrashRecorder.readLastCrash(app))
    }
}
