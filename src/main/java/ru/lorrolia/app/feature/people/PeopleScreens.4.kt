/*
 * Shows one user's profile. A keyed effect fetches the profile JSON from the REST client and hands
 * it to the shared content builder, along with callbacks for writing, gifting, retrying and
 * posting actions. Each action and each retry bumps a shared reload counter, which reruns the
 * fetch, so the profile is read again from the server after every change.
 */
package ru.lorrolia.app.feature.people

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import coil3.ImageLoader
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.urlPart
import ru.lorrolia.app.core.ui.components.LorroliaScreen

@Composable
fun UserProfileScreen(
    rest: LorroliaRest,
    imageLoader: ImageLoader,
    userId: String,
    meUserId: String,
    onBack: () -> Unit,
    onWrite: (targetId: String, targetName: String, targetAvatar: String) -> Unit,
    onGift: (userId: String, userName: String) -> Unit = { _, _ -> },
    onOpenShop: () -> Unit = {},
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Serves only as the effect key: incrementing it from any callback restarts the fetch, e.g.
    // going from 0 to 1 triggers a second load.
    var reload by remember { mutableIntStateOf(0) }
    var profile by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }

    // Clears the old error before each fetch but keeps the old profile, so content stays visible
    // while reloading.
    LaunchedEffect(reload) {
        error = null
        // The user id is passed through urlPart before it is placed in the request path.
        rest.get("users/${urlPart(userId)}/profile").let { res ->
            if (res.ok) profile = res.json?.optJSONObject("profile") else error = res.errorMessage
        }
    }

    // Posts a profile action, reports the outcome in a toast and reloads the profile.
    fun perform(
        path: String,
        body: JSONObject = JSONObject(),
        okMessage: String? = null,
    ) {
        busy = true
        scope.launch {
            val res = rest.post(path, body)
            // Cleared whether or not the request succeeded; on success with a null okMessage, no
            // toast is shown.
            busy = false
            val message = if (res.ok) okMessage else res.errorMessage
            if (message != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            // Runs after failures too, so the profile is refetched after any action.
            reload++
        }
    }

    // Reads the state once into a local val, so the null check and the later uses see the same
    // value.
    val p = profile
    // Falls back to fixed text until a profile has loaded.
    val title = p?.let { personName(it) } ?: "Профиль"
    LorroliaScreen(title, onBack) {
        userProfileContent(
            p, meUserId = meUserId, error = error, onRetry = { reload++ },
            userId = userId, imageLoader = imageLoader,
            onGift = onGift, onOpenShop = onOpenShop,
            rest = rest, clipboard = clipboard, context = context, onWrite = onWrite,
            scope = scope, busy = busy, editing = editing, onReload = { reload++ },
            perform = ::perform,
        )
    }
}
