/*
 * Helpers and a menu section for a group info screen. Small wrappers open the image picker, pass
 * true to the numbered setFlag helpers for dialog state, and start confirmAction7 or
 * confirmAction8 in a coroutine. Key builders give chats and peers distinct stable ids. The
 * composable picks a leave row or a delete row from the user's role.
 */
package ru.lorrolia.app.feature.groupmanage

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.ui.components.LorroliaMenuRow
import ru.lorrolia.app.core.ui.components.LorroliaRowGroup

// Launch failures of the photo picker are ignored.
private fun openImagePicker(scope: ColumnScope, launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    runCatching {
        // ImageOnly limits the system picker to images; the chosen Uri comes back through the
        // launcher's registered callback.
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}

private fun openFlag37(state: MutableState<Boolean>) {
    setFlag37(state, true)
}

private fun openFlag55(state: MutableState<Boolean>) {
    setFlag55(state, true)
}

private fun openFlag40(state: MutableState<Boolean>) {
    setFlag40(state, true)
}

private fun openFlag43(state: MutableState<Boolean>) {
    setFlag43(state, true)
}

private fun runConfirmAction7(scope: CoroutineScope, rest: LorroliaRest, id: String, busy: MutableState<Boolean>) {
    // launch returns at once, and the action runs inside the caller's scope, so it is cancelled if
    // that scope is cancelled.
    scope.launch { confirmAction7(rest, id, busy) }
}

private fun runConfirmAction8(scope: CoroutineScope, rest: LorroliaRest, id: String, busy: MutableState<Boolean>) {
    scope.launch { confirmAction8(rest, id, busy) }
}

/**
 * The "r" prefix keeps chat keys apart from peer keys, which are raw userIds; chat id "5" gives
 * "r5".
 */
private fun chatStableId(chat: JSONObject): String = "r${chat.optString("id")}"

private fun peerStableId(peer: JSONObject): String = peer.optString("userId")

private fun clearSelectedChat(state: MutableState<JSONObject?>) { setSelectedChat(state, null) }

@Composable
private fun LazyItemScope.LorroliaChatMenuItems(role: String, setConfirmLeave: MutableState<Boolean>, setConfirmDelete: MutableState<Boolean>) {
    Spacer(Modifier.height(8.dp))
    // Any role except exactly "owner" sees the leave option.
    if (role != "owner") {
        // remember without keys keeps one click lambda across recompositions, bound to the state
        // object from the first composition.
        LorroliaRowGroup { LorroliaMenuRow("Покинуть группу", danger = true, icon = Icons.AutoMirrored.Filled.ExitToApp, onClick = remember { { setFlag25(setConfirmLeave, true) } }) }
    } else {
        LorroliaRowGroup { LorroliaMenuRow("Удалить чат", danger = true, onClick = remember { { setFlag28(setConfirmDelete, true) } }) }
    }
    Spacer(Modifier.height(24.dp))
}
