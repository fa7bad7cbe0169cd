/*
 * Shows a dialog listing forward targets by title. Tapping a row hands that target to onPick, and
 * the cancel button or an outside dismiss calls onDismiss.
 */
package ru.lorrolia.app.feature.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.lorrolia.app.core.design.LorroliaColors

/**
 * A pick does not call onDismiss, so the caller must hide the dialog itself.
 */
@Composable
internal fun ForwardPickerDialog(
    targets: List<ForwardTarget>,
    onDismiss: () -> Unit,
    onPick: (ForwardTarget) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Куда переслать") },
        text = {
            if (targets.isEmpty()) {
                // An empty target list shows this placeholder instead of an empty list.
                Text("Нет диалогов")
            } else {
                // Capping the height at 400dp keeps a long list scrolling inside the dialog rather
                // than growing past the screen.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
                    // Putting clickable before padding makes the whole padded row, not just the
                    // glyphs, the tap target.
                    items(targets) { target ->
                        Text(
                            text = target.title,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onPick(target) }
                                .padding(vertical = 12.dp),
                            color = LorroliaColors.TextPrimary,
                            fontSize = 15.sp,
                        )
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
