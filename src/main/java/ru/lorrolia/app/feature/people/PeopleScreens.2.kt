/*
 * Shows the people section. A row of three chips sets a tab index held in a MutableIntState owned
 * by the caller, and that index picks which tab to render. The friends tab loads its list from the
 * REST client in a keyed effect. It keeps loading, error and data in separate remembered states,
 * and runs the request again when the retry counter changes.
 */
package ru.lorrolia.app.feature.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.ui.components.LorroliaChip
import ru.lorrolia.app.core.ui.components.LorroliaLoading
import ru.lorrolia.app.core.ui.components.LorroliaMessage

/**
 * The tab index lives in tabState, not a local remember, so the caller decides how long the
 * selection lasts. 0 is friends, 1 is requests, and any other value is search.
 */
@Composable
private fun ColumnScope.PeopleScreenContent(rest: LorroliaRest, loader: ImageLoader, onOpenProfile: (String) -> Unit, tabState: MutableIntState) {
    var tab by tabState
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        LorroliaChip("Друзья", tab == 0, onClick = { tab = 0 })
        LorroliaChip("Заявки", tab == 1, onClick = { tab = 1 })
        LorroliaChip("Найти", tab == 2, onClick = { tab = 2 })
    }
    when (tab) {
        0 -> FriendsTab(rest, loader, onOpenProfile)
        1 -> RequestsTab(rest, loader, onOpenProfile)
        else -> SearchTab(rest, loader, onOpenProfile)
    }
}

@Composable
private fun FriendsTab(rest: LorroliaRest, loader: ImageLoader, onOpenProfile: (String) -> Unit) {
    // This counter is only a key for the effect below; each increment restarts the request.
    var reloadCount by remember { mutableIntStateOf(0) }
    var friends by remember { mutableStateOf<List<JSONObject>?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Runs again each time reloadCount is bumped by the retry action.
    LaunchedEffect(reloadCount) {
        // Clearing the old error first lets a retry show the loading indicator or the earlier list
        // while the request runs.
        errorMessage = null
        val response = rest.get("friends")
        if (response.ok) friends = response.json?.optJSONArray("friends").objects()
        else errorMessage = response.errorMessage
    }
    // Copied to a local so the branches below can smart-cast it, since a delegated state property
    // cannot be smart-cast.
    val list = friends
    when {
        // The error is checked first, so it hides even a list that loaded earlier.
        errorMessage != null -> LorroliaMessage(errorMessage!!, onRetry = { reloadCount += 1 })
        list == null -> LorroliaLoading()
        list.isEmpty() -> LorroliaMessage("Пока нет друзей. Найдите человека по ID на вкладке «Найти».")
        else -> LazyColumn(Modifier.fillMaxSize()) {
            friendsListItems(list, loader, onOpenProfile)
        }
    }
}
