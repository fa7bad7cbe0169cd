/*
 * Shows people as tappable rows: an extension that adds friend rows to a lazy list, and a tab for
 * incoming friend requests with accept and decline buttons. The tab keeps three pieces of state: a
 * reload counter, the loaded list (null until the first successful load) and an error text. Retry
 * and every request action bump the counter, which relaunches the load, so the screen reads the
 * server's list again after each action.
 */
package ru.lorrolia.app.feature.people

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.ui.components.LorroliaLoading
import ru.lorrolia.app.core.ui.components.LorroliaMessage

private fun LazyListScope.friendsItems(list: List<JSONObject>, loader: ImageLoader, onOpenProfile: (String) -> Unit) {
    // Keys come from userInternalId, so each id must appear only once in the list, since a lazy
    // list rejects duplicate keys.
    items(list, key = { it.optString("userInternalId") }) { f ->
        val id = f.s("userInternalId")
        PersonRow(
            name = f.displayName(id),
            avatarUrl = f.s("userPicture").ifBlank { null },
            onClick = { onOpenProfile(id) },
            loader = loader,
        )
    }
}

@Composable
private fun RequestsTab(rest: LorroliaRest, loader: ImageLoader, onOpenProfile: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var reload by remember { mutableIntStateOf(0) }
    var requests by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on the counter, so each increment cancels any running load and starts a new one;
    // requests is not cleared, so the old list stays shown meanwhile.
    LaunchedEffect(reload) {
        error = null
        val resp = rest.get("friends/requests")
        // A failed load keeps the previous list and only sets the error, which wins when
        // rendering.
        if (resp.ok) requests = objects(resp.json?.optJSONArray("incoming")) else error = resp.errorMessage
    }

    // Posts a request action and reloads the list, whatever the outcome.
    fun act(path: String, fromId: String) {
        // The scope belongs to this composition, so leaving the tab cancels an unfinished post.
        scope.launch {
            val r = rest.post(path, JSONObject().put("fromId", fromId))
            if (!r.ok) Toast.makeText(context, r.errorMessage, Toast.LENGTH_SHORT).show()
            reload++
        }
    }

    // Copied to a local so the when branches can smart-cast it; delegated state can't be
    // smart-cast, which is also why error needs !!.
    val list = requests
    when {
        error != null -> LorroliaMessage(error!!, onRetry = { reload++ })
        list == null -> LorroliaLoading()
        list.isEmpty() -> LorroliaMessage("Новых заявок нет")
        else -> {
            LazyColumn(Modifier.fillMaxSize()) {
                // Keyed by fromId, so two requests from one sender would clash.
                items(list, key = { it.optString("fromId") }) { req ->
                    val fromId = req.s("fromId")
                    PersonRow(
                        name = req.displayName(fromId),
                        avatarUrl = req.s("userPicture").ifBlank { null },
                        onClick = { onOpenProfile(fromId) },
                        loader = loader,
                        action = {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(onClick = { act("friends/requests/$fromId/accept", fromId) }) { Text("Принять") }
                                TextButton(onClick = { act("friends/requests/$fromId/decline", fromId) }) { Text("Отклонить") }
                            }
                        },
                    )
                }
            }
        }
    }
}
