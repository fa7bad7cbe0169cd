/*
 * Helpers and composables for a person's profile screen: the avatar, copying the display ID,
 * opening a dialog, friend-request actions and a reputation card with votes and thanks. Every
 * network action goes through performRequest or the vote and thank helpers, all sharing one busy
 * flag and one refresh counter. The shared busy flag disables the action buttons, and the counter
 * is passed along with each request.
 */
package ru.lorrolia.app.feature.people

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar

// Forces the profile to be loaded again.
private fun bumpRefreshCounter(refreshCounter: MutableIntState) {
    // The new value is read back and incremented, so a counter at 4 becomes 5.
    setCounter(refreshCounter, getCounter(refreshCounter) + 1)
}

@Composable
private fun ProfileAvatar(profile: JSONObject, loader: ImageLoader) {
    LorroliaDialogAvatar(
        kind = DialogKind.Direct,
        avatarUrl = str(profile, "profileAvatarKey"),
        loader = loader,
        size = 96.dp,
    )
}

/**
 * If str gives null for displayId, an empty string is copied and the toast is still shown.
 */
private fun copyDisplayId(clipboard: ClipboardManager, profile: JSONObject, context: Context) {
    clipboard.setText(AnnotatedString(str(profile, "displayId") ?: ""))
    Toast.makeText(context, "ID скопирован", Toast.LENGTH_SHORT).show()
}

private fun openDialog(
    onOpenDialog: (String, String?, String?) -> Unit,
    userId: String?,
    profile: JSONObject,
) {
    // userId must be non-null here, because the !! throws otherwise.
    onOpenDialog(userId!!, personName(profile), str(profile, "profileAvatarKey"))
}

/**
 * Does nothing when invoked.
 */
private fun noOpClick() {
}

private fun acceptFriendRequest(
    userId: String?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    rest: LorroliaRest,
    context: Context,
    refreshCounter: MutableIntState,
) {
    // Accepting names the sender with fromId, while sendFriendRequest uses targetId for the
    // recipient.
    val body = JSONObject().put("fromId", userId)
    // The endpoint path, body and message text go to performRequest together with the shared busy
    // flag and refresh counter.
    performRequest(scope, busy, rest, context, refreshCounter, "friends/accept", body, "Заявка принята")
}

private fun sendFriendRequest(
    userId: String?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    rest: LorroliaRest,
    context: Context,
    refreshCounter: MutableIntState,
) {
    val body = JSONObject().put("targetId", userId)
    performRequest(scope, busy, rest, context, refreshCounter, "friends/request", body, "Заявка отправлена")
}

private fun openProfileAction(
    onAction: (String, String?) -> Unit,
    userId: String?,
    profile: JSONObject,
) {
    // Like openDialog, this requires a non-null userId and passes the name from personName.
    onAction(userId!!, personName(profile))
}

@Composable
private fun AboutSection(about: String) {
    Text("О себе", color = LorroliaColors.textSecondary, fontSize = 13.sp)
    Spacer(modifier = Modifier.height(4.dp))
    Text(about, color = LorroliaColors.textPrimary, fontSize = 14.sp)
}

/**
 * Vote and thank buttons appear only on someone else's profile, and all three are disabled while
 * isBusy reports the shared flag as set.
 */
@Composable
private fun ReputationCard(
    profile: JSONObject?,
    userId: String,
    isOwnProfile: Boolean,
    scope: CoroutineScope,
    rest: LorroliaRest,
    context: Context,
    busy: MutableState<Boolean>,
    refreshCounter: MutableIntState,
    thanksInfo: JSONObject?,
) {
    Text("Репутация", color = LorroliaColors.textSecondary, fontSize = 13.sp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both a null profile and a missing score key show 0, since optInt falls back to 0.
        Text(
            text = (profile?.optInt("score") ?: 0).toString(),
            color = LorroliaColors.textPrimary,
            fontSize = 22.sp,
            modifier = Modifier.weight(1f),
        )
        if (!isOwnProfile) {
            // With no profile loaded, vote is null and both labels get null.
            val vote: String? = profile?.let { str(it, "userVote") }
            // The click lambda is rebuilt only when scope, rest, context or userId change, so busy
            // and refreshCounter are captured from the composition that built it.
            TextButton(
                onClick = remember(scope, rest, context, userId) {
                    { castPositiveVote(userId, scope, busy, rest, context, refreshCounter) }
                },
                enabled = !isBusy(busy),
            ) {
                positiveVoteLabel(vote)
            }
            TextButton(
                onClick = remember(scope, rest, context, userId) {
                    { castNegativeVote(userId, scope, busy, rest, context, refreshCounter) }
                },
                enabled = !isBusy(busy),
            ) {
                negativeVoteLabel(vote)
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null thanksInfo, or one without count, shows a count of 0.
        Text("Благодарностей: ${thanksInfo?.optInt("count") ?: 0}", color = LorroliaColors.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // optBoolean returns false for a missing key, so the thank button shows when thanksInfo is
        // null or lacks userThanked, and hides once userThanked is true.
        if (!isOwnProfile && (thanksInfo == null || !thanksInfo.optBoolean("userThanked"))) {
            TextButton(
                onClick = remember(scope, rest, context, userId) {
                    { thankUser(userId, scope, busy, rest, context, refreshCounter) }
                },
                enabled = !isBusy(busy),
            ) {
                Text("Спасибо")
            }
        }
    }
}
