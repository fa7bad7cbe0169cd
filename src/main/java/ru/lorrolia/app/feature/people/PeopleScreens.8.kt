/*
 * Shows a labelled number row for the profile and a button that closes the profile dialog. It also
 * holds one-line setters that write values into the Compose state of the people tabs, the friends
 * and requests lists, search and the profile screen. Each setter only assigns its argument to the
 * MutableState or MutableIntState it is given, so the caller owns that state. Readers of that
 * state recompose after the write. The dismiss button writes its state through
 * setProfileDialogShown.
 */
package ru.lorrolia.app.feature.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import ru.lorrolia.app.core.design.LorroliaColors

// This part of the file holds the small state setters used by the people tabs and the
// profile screen, a stats line, and a text button in the profile. It uses these members,
// which are declared in other parts of the file:
//   private fun setProfileDialogShown(state: MutableState<Boolean>, shown: Boolean)

@Composable
private fun StatLine(label: String, value: Int) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1f makes the label fill all width the number leaves, so the value always sits at
        // the right edge; a count of 12 stays flush right however long the label is.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            color = LorroliaColors.textSecondary,
        )
        // toString gives plain digits with no grouping, so 1500 shows as "1500" and negatives keep
        // their minus sign.
        Text(
            text = value.toString(),
            fontSize = 14.sp,
            color = LorroliaColors.textPrimary,
        )
    }
}

private fun setPeopleSelectedTab(selectedTab: MutableIntState, value: Int) {
    selectedTab.intValue = value
}

// --- Friends ---

private fun setFriendsReloadKey(reloadKey: MutableIntState, value: Int) {
    // An int state that is given its current value again does not report a change, so callers must
    // pass a different number for readers to see a new key.
    reloadKey.intValue = value
}

private fun setFriends(friends: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    friends.value = value
}

/**
 * Passing null clears the error, and a string replaces any earlier message.
 */
private fun setFriendsError(error: MutableState<String?>, value: String?) {
    error.value = value
}

// --- Friend Requests ---

private fun setRequestsReloadKey(reloadKey: MutableIntState, value: Int) {
    reloadKey.intValue = value
}

private fun setRequests(requests: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    requests.value = value
}

private fun setRequestsError(error: MutableState<String?>, value: String?) {
    error.value = value
}

// --- Search ---

private fun setSearchQuery(query: MutableState<String>, value: String) {
    query.value = value
}

/**
 * Null here stands for an empty result, separate from the error held in setSearchError.
 */
private fun setSearchResult(result: MutableState<JSONObject?>, value: JSONObject?) {
    result.value = value
}

private fun setSearchError(error: MutableState<String?>, value: String?) {
    error.value = value
}

// --- User Profile ---

private fun setProfileSelectedTab(selectedTab: MutableIntState, value: Int) {
    selectedTab.intValue = value
}

/**
 * The value is non-null, so this setter can set a user but never clear one.
 */
private fun setProfileUser(user: MutableState<JSONObject?>, value: JSONObject) {
    user.value = value
}

private fun setProfileError(error: MutableState<String?>, value: String?) {
    error.value = value
}

// Text button in the profile that hides the dialog when pressed.
@Composable
private fun ProfileDialogDismissButton(dialogShown: MutableState<Boolean>) {
    // The click only passes false, so a press always hides the dialog and never toggles it.
    TextButton(onClick = { setProfileDialogShown(dialogShown, false) }) {
        Text("Закрыть")
    }
}
