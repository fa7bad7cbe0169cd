/*
 * Looks up one user by a typed ID over REST and shows the match as a tappable row. The query, busy
 * flag, found profile and error text are Compose state. The button clears the old result and
 * error, then starts the request in the composition's coroutine scope. When the request ends,
 * exactly one of profile or error is set and the busy flag is cleared. Tapping the row hands the
 * profile's internal id to the caller.
 */
package ru.lorrolia.app.feature.people

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LockedException
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestException
import ru.lorrolia.app.core.network.str

// ---------------------------------------------------------------------------------------------
// Поиск
// ---------------------------------------------------------------------------------------------

@Composable
private fun SearchTab(
    rest: LorroliaRest,
    loader: ImageLoader,
    onOpenProfile: (String) -> Unit,
) {
    // This scope is cancelled when the tab leaves composition, which also cancels a search that is
    // still running.
    val scope = rememberCoroutineScope()
    // The query is capped at 64 characters by onValueChange, so pasted text longer than that is
    // cut off.
    var query by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var profile by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(Modifier.padding(horizontal = 16.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it.take(64) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("ID пользователя") },
            // Кнопка очистки показывается только при непустом запросе
            trailingIcon = if (query.isNotEmpty()) {
                {
                    IconButton(onClick = { query = "" }) {
                        Icon(Icons.Filled.Close, contentDescription = "Очистить")
                    }
                }
            } else null,
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = {
                searching = true
                profile = null
                error = null
                scope.launch {
                    // The ID is trimmed and then escaped by Uri.encode, so it stays a single path
                    // segment. For example, " a/b " is sent as "a%2Fb".
                    val id = query.trim()
                    runCatching { rest.get("/api/users/search/${Uri.encode(id)}") }
                        .onSuccess { profile = it.body }
                        .onFailure { e ->
                            error = when (e) {
                                is RestException -> when (e.status) {
                                    404 -> "Пользователь с ID \"$id\" не найден"
                                    429 -> "Слишком много попыток, подождите"
                                    else -> "Не удалось выполнить поиск (код ${e.status})"
                                }
                                is LockedException -> "Этот ID удалён, восстановите его в настройках"
                                else -> friendlyErrorText(e)
                            }
                        }
                    // Clearing the flag here, after either branch, re-enables the button. Together
                    // with the isNotBlank check, this keeps blank IDs and overlapping searches
                    // from being sent.
                    searching = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !searching && query.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = LorroliaColors.primary),
        ) { Text(if (searching) "Поиск…" else "Найти") }

        error?.let {
            Text(it, modifier = Modifier.padding(top = 16.dp), color = LorroliaColors.textSecondary)
        }
    }

    // The result sits outside the padded Column, so its spacer and row go into the caller's layout
    // without the 16dp side padding.
    profile?.let { o ->
        Spacer(Modifier.height(12.dp))
        // A missing displayId shows as just "ID ". The online flag falls back to false through
        // optBoolean.
        PersonRow(
            name = personName(o),
            avatarKey = str(o, "profileAvatarKey"),
            subtitle = "ID ${str(o, "displayId") ?: ""}",
            online = o.optBoolean("online"),
            loader = loader,
            onClick = { onOpenProfile(o.optString("userInternalId")) },
        )
    }
}
