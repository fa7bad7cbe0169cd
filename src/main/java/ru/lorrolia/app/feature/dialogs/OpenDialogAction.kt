/*
 * Click handler that opens a dialog; if the dialog has marks, it first removes them from local
 * state and asks the server to clear them.
 */
package ru.lorrolia.app.feature.dialogs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lorrolia.app.core.network.LorroliaRest

internal class OpenDialogAction(
    private val item: DialogListItem,
    private val rest: LorroliaRest?,
    private val scope: CoroutineScope,
    private val onOpenDialog: (DialogListItem) -> Unit,
    private val marks: MutableState<Map<String, ChatMarks>>,
) : () -> Unit {

    override fun invoke() {
        val key = muteKey(item)
        if (key in marks.value) {
            marks.value = marks.value - key
            val activeRest = rest
            // With no client, the marks are cleared only locally.
            if (activeRest != null) {
                // The request is launched and not awaited, so the dialog opens at once.
                scope.launch { markChatCleared(activeRest, key, item) }
            }
        }
        onOpenDialog(item)
    }
}
