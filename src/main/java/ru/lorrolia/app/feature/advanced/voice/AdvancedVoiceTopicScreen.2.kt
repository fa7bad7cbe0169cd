package ru.lorrolia.app.feature.advanced.voice

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lorrolia.app.core.design.LorroliaColors

internal fun AdvancedVoiceTopicScreenlambda1lambda0() = Unit

internal fun AdvancedVoiceTopicScreenlambda3lambda2() = Unit

internal fun AdvancedVoiceTopicScreenlambda5lambda4() = Unit

internal fun AdvancedVoiceTopicScreenlambda7lambda6() = Unit

internal fun AdvancedVoiceTopicScreenlambda9lambda8(callback: Function1<*, *>) = Unit

internal fun AdvancedVoiceTopicScreenlambda11lambda10(
    text: String,
    callback: Function1<*, *>,
) = Unit

internal fun AdvancedVoiceTopicScreenlambda13lambda12() = Unit

internal fun AdvancedVoiceTopicScreenlambda15lambda14(enabled: Boolean) = Unit

internal fun AdvancedVoiceTopicScreenlambda17lambda16(serverVerify: Boolean) = Unit

internal fun AdvancedVoiceTopicScreenlambda19lambda18(
    task: String,
    port: Int,
) = Unit

internal fun AdvancedVoiceTopicScreenlambda21lambda20(
    copied: String,
    args: String,
) = Unit

internal fun AdvancedVoiceTopicScreenlambda23lambda22() = Unit

internal fun AdvancedVoiceTopicScreenlambda25lambda24(query: String) = Unit

internal fun AdvancedVoiceTopicScreenlambda27lambda26() = Unit

internal fun AdvancedVoiceTopicScreenlambda30lambda29(value: String?) = Unit

/**
 * Starts as null, which the back handler reads as no text open.
 */
internal fun AdvancedVoiceTopicScreenlambda32lambda31(): MutableState<String?> = mutableStateOf<String?>(null)

private fun AdvancedVoiceTopicScreenlambda33(state: MutableState<String?>): String? = state.value

private fun AdvancedVoiceTopicScreenlambda36(state: MutableState<String?>): String? = state.value

private fun AdvancedVoiceTopicScreenlambda39(state: MutableState<Boolean>): Boolean = state.value

private fun AdvancedVoiceTopicScreenlambda40(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AdvancedVoiceTopicScreenlambda42(state: MutableState<Boolean>): Boolean = state.value

private fun AdvancedVoiceTopicScreenlambda43(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AdvancedVoiceTopicScreenlambda45(state: MutableState<Boolean>): Boolean = state.value

private fun AdvancedVoiceTopicScreenlambda46(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AdvancedVoiceTopicScreenlambda48(state: MutableState<Boolean>): Boolean = state.value

private fun AdvancedVoiceTopicScreenlambda49(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AdvancedVoiceTopicScreenlambda55(state: MutableState<Boolean>): Boolean = state.value

private fun AdvancedVoiceTopicScreenlambda56(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun AdvancedVoiceTopicScreenlambda58lambda57(
    onToolStartRequested: (Boolean) -> Unit,
    it: Boolean,
) {
    // The flag is forwarded unchanged, so both true and false reach onToolStartRequested.
    onToolStartRequested(it)
}

internal fun AdvancedVoiceTopicScreenlambda60lambda59(
    onOpenDebugLogs: () -> Unit,
    it: Boolean,
) {
    // Only true opens the debug logs; false is ignored rather than treated as a close.
    if (it) {
        onOpenDebugLogs()
    }
}

// Activity-result callback.
internal fun AdvancedVoiceTopicScreenlambda62lambda61(
    onResult: (Intent?) -> Unit,
    result: ActivityResult,
) {
    // Cancelled results and results without data are dropped here, so onResult never receives null
    // even though it accepts Intent?.
    if (result.resultCode == Activity.RESULT_OK && result.data != null) {
        onResult(result.data)
    }
}

private fun AdvancedVoiceTopicScreenlambda64(state: MutableState<Boolean>): Boolean = state.value

private fun AdvancedVoiceTopicScreenlambda65(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AdvancedVoiceTopicScreenlambda67(state: MutableState<String?>): String? = state.value

private fun AdvancedVoiceTopicScreenlambda70(state: MutableState<String?>): String? = state.value

internal fun AdvancedVoiceTopicScreenlambda80lambda79(grounding: Boolean) = Unit

// Back handling: closes the open text first, then the flagged layer, and only then leaves the screen.
internal fun AdvancedVoiceTopicScreenlambda83lambda82(
    ui: AdvancedVoiceSessionUi,
    onHandoff: () -> Unit,
    onBack: () -> Unit,
    text: MutableState<String?>,
    flag: MutableState<Boolean>,
) {
    // A non-null text counts as open, so any value, even an empty string, takes the first back
    // press.
    if (AdvancedVoiceTopicScreenlambda67(text) != null) {
        AdvancedVoiceTopicScreenlambda68(text, null)
    } else if (AdvancedVoiceTopicScreenlambda64(flag)) {
        AdvancedVoiceTopicScreenlambda65(flag, false)
    } else if (ui.connection == AdvancedVoiceConnectionUi.HandoffRequired) {
        onHandoff()
    } else {
        onBack()
    }
}

@Composable
internal fun AdvancedVoiceTopicScreenlambda84(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(text = "Закрыть", color = LorroliaColors.accent) }
}

@Composable
internal fun AdvancedVoiceTopicScreenlambda85(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text = "Отмена") }
}

@Composable
internal fun AdvancedVoiceTopicScreenlambda87(text: String) {
    Text(text = text, color = LorroliaColors.textSecondary)
}

@Composable
internal fun AdvancedVoiceTopicScreenlambda86(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text = "Сообщения", color = LorroliaColors.accent) }
}

private fun AdvancedVoiceTopicScreenlambda89(state: MutableState<String?>): String? = state.value

private fun AdvancedVoiceTopicScreenlambda92lambda91(state: MutableState<String?>) {
    AdvancedVoiceTopicScreenlambda90(state, null)
}

// Scrollable block for long text, capped in height.
@Composable
private fun AdvancedVoiceTopicScreenlambda100(text: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(text = text, color = LorroliaColors.textSecondary, fontSize = 11.sp)
    }
}

@Composable
private fun AdvancedVoiceTopicScreenlambda95(clipboard: ClipboardManager, message: String) {
    // Keyed on clipboard and message, so a new message rebuilds the click action; without the keys
    // it would keep copying the first message seen.
    val action = remember(clipboard, message) {
        {
            clipboard.setText(AnnotatedString(message))
        }
    }

    TextButton(onClick = action) { Text(text = "Скопировать") }
}

@Composable
private fun AdvancedVoiceTopicScreenlambda98(summaryLocation: MutableState<String?>) {
    // Keyed on nothing, so the action keeps the state object passed at first composition even if a
    // different one is passed later.
    val action = remember {
        {
            AdvancedVoiceTopicScreenlambda90(summaryLocation, null)
        }
    }

    TextButton(onClick = action) { Text(text = "Закрыть", color = LorroliaColors.accent) }
}

private fun AdvancedVoiceTopicScreenlambda102lambda101(
    scope: CoroutineScope,
    loadVideoDiag: suspend () -> String?,
    diagText: MutableState<String?>,
) {
    // The state changes only after loadVideoDiag returns, and a null result is written as is; if
    // the scope is cancelled first, nothing is written.
    scope.launch {
        AdvancedVoiceTopicScreenlambda90(diagText, loadVideoDiag())
    }
}
