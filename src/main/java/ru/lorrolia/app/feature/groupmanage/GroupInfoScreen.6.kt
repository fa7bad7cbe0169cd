/*
 * Builds the action sheet for one group member and turns the moderation dialog's result into a
 * request. Each menu row first clears selectedMember to close the sheet. It then either runs a
 * REST call through act, handing over reloadKey, or stores the member in pendingAction with a
 * flag: true for blocking and false for a write restriction. A dialog can then collect the
 * details, and applyModeration consumes that pending pair, clears it and sends the matching
 * request.
 */
package ru.lorrolia.app.feature.groupmanage

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.ui.components.LorroliaMenuRow
import ru.lorrolia.app.feature.people.personName

@Composable
fun ColumnScope.GroupMemberSheetContent(
    member: JSONObject,
    onOpenProfile: (String) -> Unit,
    userId: String?,
    isMuted: Boolean,
    scope: CoroutineScope,
    context: Context,
    rest: LorroliaRest,
    memberId: String,
    canChangeRoles: Boolean,
    selectedMember: MutableState<JSONObject?>,
    reloadKey: MutableIntState,
    pendingAction: MutableState<Pair<JSONObject, Boolean>?>,
    currentRole: String?,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(bottom = 8.dp),
    ) {
        Text(
            personName(member),
            color = LorroliaColors.textPrimary,
            fontSize = 17.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
        LorroliaMenuRow("Открыть профиль") {
            selectedMember.setValue(null)
            // Requires a non-null userId here, since the !! operator throws on null.
            onOpenProfile(userId!!)
        }
        // Muted members get a direct restore call. Everyone else gets a row that defers to the
        // dialog with the flag set to false.
        if (isMuted) {
            LorroliaMenuRow("Вернуть право писать") {
                selectedMember.setValue(null)
                act(scope, context, reloadKey) { rest.restoreWriteRights(memberId) }
            }
        } else {
            LorroliaMenuRow("Запретить писать…") {
                selectedMember.setValue(null)
                pendingAction.setValue(member to false)
            }
        }
        if (canChangeRoles) {
            // The row matching the current role is dropped, so with currentRole "moderator" only
            // the member and admin rows remain. A null or unknown currentRole shows all three.
            listOf("member" to "Сделать участником", "moderator" to "Сделать модератором", "admin" to "Сделать администратором")
                .filter { it.first != currentRole }
                .forEach { (role, label) ->
                    LorroliaMenuRow(label) {
                        selectedMember.setValue(null)
                        act(scope, context, reloadKey) { rest.changeGroupMemberRole(memberId, role) }
                    }
                }
        }
        LorroliaMenuRow("Удалить из группы", destructive = true) {
            selectedMember.setValue(null)
            act(scope, context, reloadKey) { rest.removeFromGroup(memberId) }
        }
        // Pairs the member with true so the confirmed dialog takes the ban branch of
        // applyModeration.
        LorroliaMenuRow("Заблокировать…", destructive = true) {
            selectedMember.setValue(null)
            pendingAction.setValue(member to true)
        }
    }
}

// Confirms the moderation dialog: a ban when ban is true, otherwise a write restriction.
fun applyModeration(
    ban: Boolean,
    pendingAction: MutableState<Pair<JSONObject, Boolean>?>,
    rest: LorroliaRest,
    memberId: String,
    scope: CoroutineScope,
    context: Context,
    reloadKey: MutableIntState,
    duration: String,
    reason: String,
    deleteMessages: Boolean,
) {
    // Clears the pending pair before building the request, so the dialog state is reset whatever
    // happens next.
    pendingAction.setValue(null)
    // Duration is always sent, while reason is added only when it has at least one character.
    val body = JSONObject().put("duration", duration)
    if (reason.isNotEmpty()) {
        body.put("reason", reason)
    }
    if (ban) {
        // The deleteMessages flag is only ever added on the ban path, so restriction bodies never
        // carry it.
        if (deleteMessages) {
            body.put("deleteMessages", true)
        }
        act(scope, context, reloadKey, { rest.banGroupMember(memberId, body) }, "Заблокирован")
    } else {
        act(scope, context, reloadKey, { rest.restrictGroupMember(memberId, body) }, "Писать запрещено")
    }
}
