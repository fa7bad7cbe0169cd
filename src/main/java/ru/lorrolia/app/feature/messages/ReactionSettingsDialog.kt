/*
 * Shows a dialog for choosing which reaction codes are allowed at the server settings path, and
 * loads and saves that choice. The current choice is read through MessageReactions when the dialog
 * opens. Each chip or tile click builds a new list and passes it to save, which PUTs it to the
 * server and then takes the new state from the server's reply, not from what was sent. The flag
 * `loaded` keeps the mode chips disabled until the first load finishes. The flag `saving` blocks
 * clicks while a request is running.
 */
package ru.lorrolia.app.feature.messages

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest

/**
 * Настройка разрешённых реакций. `settingsPath` — путь настроек на сервере,
 * `forPosts` — показывать подсказку для постов вместо сообщений.
 */
@Composable
fun ReactionSettingsDialog(rest: LorroliaRest, settingsPath: String, forPosts: Boolean, onDismiss: () -> Unit) {
    // Captured during composition so the coroutine in save can show Toasts after it resumes.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var loaded by remember { mutableStateOf(false) }
    var allowed by remember { mutableStateOf<List<String>?>(null) } // null = все
    var saving by remember { mutableStateOf(false) }

    // Keyed on settingsPath, so the load runs again if the dialog is reused for another path.
    // forget is called just before allowedFor for the same path, then `loaded` enables the mode
    // chips.
    LaunchedEffect(settingsPath) {
        MessageReactions.forget(settingsPath)
        allowed = MessageReactions.allowedFor(rest, settingsPath)
        loaded = true
    }

    // Sets `saving` before launching, so every click target is disabled from the next
    // recomposition until the reply arrives. A null `next` is sent as JSON null, meaning all
    // reactions; a list is sent as a JSON array.
    fun save(next: List<String>?) {
        saving = true
        scope.launch {
            val r = rest.put(settingsPath, JSONObject().apply {
                put("allowed", if (next != null) JSONArray(next) else JSONObject.NULL)
            })
            // Cleared before checking `r.ok`, so controls come back after both success and
            // failure. On failure `allowed` keeps its old value.
            saving = false
            if (r.ok) {
                MessageReactions.forget(settingsPath)
                val arr = r.json?.optJSONArray("allowed")
                // A reply with no JSON body, or with no array under "allowed", sets `allowed` to
                // null, which the dialog shows as "All". For example, the reply {"allowed":["a"]}
                // gives the list ["a"] and the mode "some".
                allowed = if (arr == null) null else List(arr.length()) { arr.optString(it) }
                Toast.makeText(ctx, "Реакции сохранены", Toast.LENGTH_SHORT).show()
            } else Toast.makeText(ctx, r.errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    // Maps the three states to chip keys: null gives "all", an empty list gives "none", and any
    // non-empty list gives "some".
    val mode = when {
        allowed == null -> "all"
        allowed!!.isEmpty() -> "none"
        else -> "some"
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Готово") } },
        title = { Text("Реакции", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top) {
                Text(
                    if (forPosts) "Какие реакции можно ставить к постам." else "Какие реакции можно ставить к сообщениям.",
                    color = LorroliaColors.TextSecondary, fontSize = 13.sp,
                )
                Row(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chip for the current mode is not clickable, so tapping it again sends
                    // nothing. Choosing "Выбранные" always starts from MessageReactions.QUICK, not
                    // from an earlier custom list.
                    listOf("all" to "Все", "some" to "Выбранные", "none" to "Никаких").forEach { (m, label) ->
                        val active = m == mode
                        Text(
                            label,
                            color = if (active) Color.White else LorroliaColors.TextSecondary,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (active) LorroliaColors.PrimaryBlue else LorroliaColors.Glass)
                                .clickable(enabled = loaded && !saving && !active) {
                                    when (m) {
                                        "all" -> save(null)
                                        "none" -> save(emptyList())
                                        else -> save(MessageReactions.QUICK)
                                    }
                                }
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                        )
                    }
                }
                // The reaction grid appears only when `allowed` is a non-empty list, so `current`
                // here is never actually the fallback empty list.
                if (mode == "some") {
                    val current = allowed ?: emptyList()
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
                    ) {
                        // A tile's on/off state comes from MessageReactions.allowed(code,
                        // current), not from a plain list-contains check.
                        MessageReactions.ALL.forEach { code ->
                            val on = MessageReactions.allowed(code, current)
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (on) LorroliaColors.PrimaryBright.copy(alpha = 0.22f) else LorroliaColors.Glass)
                                    .border(1.dp, if (on) LorroliaColors.PrimaryBright else Color.Transparent, RoundedCornerShape(12.dp))
                                    .alpha(if (on) 1f else 0.45f)
                                    .clickable(enabled = !saving) {
                                        // Turning a tile off drops every entry of `current` that
                                        // `allowed` matches against this code; turning it on
                                        // appends the code. The result is then filtered through
                                        // ALL, so codes outside ALL are removed. Turning off the
                                        // last selected tile gives an empty list, which saves as
                                        // "none": for example, current [x] and a tap on x gives
                                        // next [], so the mode switches to "none" and the grid
                                        // disappears.
                                        val next = if (on) current.filterNot { MessageReactions.allowed(it, listOf(code)) }
                                        else current + code
                                        // Сохраняем в каноническом порядке.
                                        save(MessageReactions.ALL.filter { MessageReactions.allowed(it, next) })
                                    }
                                    .padding(8.dp),
                                contentAlignment = Alignment.Center,
                            ) { ReactionFace(code, 30.dp) }
                        }
                    }
                }
            }
        },
    )
}
