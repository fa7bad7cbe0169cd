/*
 * Shows the chat list built from the `DialogsUiState` it is given, plus per-row state that it
 * loads itself through `LorroliaRest`: pins, mutes and reaction/mention marks. Query, category and
 * refresh flag are read from whichever state variant is active. Rows come from `filteredItems`
 * with pins moved to the top, and global search groups are appended below them. A long press on a
 * row sets `actionsItem`, which opens the actions sheet. The pin, mute and unmute choices update
 * local state first and then start the matching network helper in `actionScope`, while delete only
 * starts its helper after confirmation. Logout and delete each go through a confirmation dialog
 * first.
 */
package ru.lorrolia.app.feature.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import android.widget.Toast
import coil3.ImageLoader
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.feature.dialogs.components.DialogsCategoryBubble
import ru.lorrolia.app.feature.dialogs.components.DialogsMusicStrip

/** `start` values of the Discover screen opened from the "create or add" menu. */
const val DISCOVER_START_CREATE_CHAT = "create_chat"
const val DISCOVER_START_CREATE_CHANNEL = "create_channel"
const val DISCOVER_START_JOIN = "join"

/** Tabs of the People screen opened from the menus. */
private const val PEOPLE_TAB_FRIENDS = 0
/**
 * Tab index passed to `onOpenPeopleRequests`: "Добавить друга" uses this one and "Друзья" uses
 * `PEOPLE_TAB_FRIENDS` (0).
 */
private const val PEOPLE_TAB_FIND = 2

/** Mute durations offered for a row: label and the code sent to `me/mutes`. */
private val MuteDurations = listOf(
    "На 1 час" to "1h",
    "На 8 часов" to "8h",
    "На 1 день" to "1d",
    "На 7 дней" to "7d",
    "Навсегда" to "forever",
)

/**
 * The chat list (start destination after sign-in): DMs, groups and channels with a title search,
 * global search, pull to refresh, the category bubble, the music strip, the row actions and the
 * "create or add" and overflow menus.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DialogsScreen(
    state: DialogsUiState,
    imageLoader: ImageLoader,
    rest: LorroliaRest,
    currentAccountId: String,
    events: Flow<DialogsUiEvent>,
    onQueryChange: (String) -> Unit,
    onCategorySelected: (DialogsCategory) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onDialogClick: (DialogListItem) -> Unit,
    onOpenUserProfile: (String) -> Unit,
    onOpenPeopleRequests: (Int) -> Unit,
    onGlobalSearchNavigate: (String) -> Unit,
    onSettingsClick: () -> Unit,
    onMusicClick: () -> Unit,
    onLogout: () -> Unit,
    showMusicTab: Boolean,
    modifier: Modifier = Modifier,
) {
    // Used for the Toasts here and passed to the network helpers.
    val context = LocalContext.current
    // Pin, mute, unmute and delete requests run in this scope. Because it comes from
    // `rememberCoroutineScope`, leaving the composition cancels any request still running.
    val actionScope = rememberCoroutineScope()
    // Hoisted so the scroll-to-top effect below can scroll the same list.
    val listState = rememberLazyListState()
    // Shared by the list (`hazeSource`) and the overlaid music strip and category bubble, which
    // receive it to blur the content behind them.
    val hazeState = rememberHazeState()

    // Error carries no query, so the search field shows empty text while the error is displayed.
    val query = when (state) {
        is DialogsUiState.Loading -> state.query
        is DialogsUiState.Content -> state.query
        is DialogsUiState.Empty -> state.query
        is DialogsUiState.Error -> ""
    }
    // Error carries no category, so the bubble falls back to ALL.
    val category = when (state) {
        is DialogsUiState.Loading -> state.selectedCategory
        is DialogsUiState.Content -> state.selectedCategory
        is DialogsUiState.Empty -> state.selectedCategory
        is DialogsUiState.Error -> DialogsCategory.ALL
    }
    // Only Content and Empty carry a refreshing flag. Loading shows its own spinner, so
    // pull-to-refresh reports false there.
    val isRefreshing = when (state) {
        is DialogsUiState.Content -> state.isRefreshing
        is DialogsUiState.Empty -> state.isRefreshing
        else -> false
    }

    // Client-side row state: pins (at most CHAT_PINS_MAX), mutes and reaction/mention marks, all
    // keyed as the server keeps them.
    val chatPins = remember { mutableStateOf<List<ChatPin>>(emptyList()) }
    // Holds `muteKey` strings such as "dm:<peerId>"; a row is muted when its key is in this set.
    val mutes = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Maps a row key to its marks. `chatMarks()` never stores entries whose `isEmpty` is true.
    val marks = remember { mutableStateOf<Map<String, ChatMarks>>(emptyMap()) }
    // Passed as a MutableState to the row content so a long press can set it. While it is non-null
    // the actions sheet is shown.
    val actionsItem = remember { mutableStateOf<DialogListItem?>(null) }
    // Each of these targets opens its own dialog while non-null, and every handler clears it
    // before acting.
    var muteTarget by remember { mutableStateOf<DialogListItem?>(null) }
    var deleteTarget by remember { mutableStateOf<DialogListItem?>(null) }
    var confirmLogout by remember { mutableStateOf(false) }

    // Runs again when the account or the client changes. A response that is not ok, or has no
    // JSON, leaves the previous pins or mutes in place. The mutes request starts only after the
    // pins request finishes.
    LaunchedEffect(rest, currentAccountId) {
        rest.get("chat-pins").takeIf { it.ok }?.json?.let { chatPins.value = it.optJSONArray("pins").toChatPins() }
        rest.get("me/mutes").takeIf { it.ok }?.json?.let { mutes.value = it.muteKeys() }
    }
    // Marks change with every new reaction or mention, so they are reloaded whenever the list
    // itself changes.
    val allItems = (state as? DialogsUiState.Content)?.items
    // Keyed on the Content items list, so marks are refetched whenever that list changes. They are
    // also refetched when the screen moves into or out of Content, because the key becomes or
    // stops being null.
    LaunchedEffect(rest, allItems) {
        rest.get("me/chat-marks").takeIf { it.ok }?.json?.let { marks.value = it.chatMarks() }
    }

    // A manual refresh that loaded something scrolls back to the newest rows.
    val scrollToTopGeneration = remember { mutableIntStateOf(0) }
    // The collector is given the counter. Each increment restarts the scroll effect below, and
    // collection lasts as long as this `events` flow stays the same.
    LaunchedEffect(events) { events.collect(ScrollToTopCollector(scrollToTopGeneration)) }
    // The initial value 0 skips the scroll, so the first composition does not jump. Each later
    // increment animates back to item 0.
    LaunchedEffect(scrollToTopGeneration.intValue) {
        if (scrollToTopGeneration.intValue > 0) listState.animateScrollToItem(0)
    }

    // Global search runs after a short pause in typing, for queries of at least
    // GLOBAL_SEARCH_MIN_CHARS characters.
    var globalGroups by remember { mutableStateOf<List<GlobalSearchGroup>>(emptyList()) }
    // Any change to the query, category or account cancels the running search. That makes
    // `delay(350)` a debounce: keystrokes less than 350ms apart never reach the server. Length is
    // measured after trim, so "  ab " counts as 2 characters. A query below the minimum clears the
    // results at once.
    LaunchedEffect(query, category, currentAccountId) {
        if (query.trim().length < GLOBAL_SEARCH_MIN_CHARS) {
            globalGroups = emptyList()
            return@LaunchedEffect
        }
        delay(350)
        globalGroups = searchAcrossLorrolia(rest, query, category, currentAccountId)
    }

    // The outer Box lets the bottom column be drawn over the list.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LorroliaColors.Background)
            .testTag("dialogs_screen"),
    ) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // The menu items become navigation calls: Add friend opens People on tab 2, Friends
            // opens tab 0, and Create chat, Create channel and Join by link pass the
            // `DISCOVER_START_*` codes. Logout only raises the confirmation flag.
            DialogsTopBar(
                query = query,
                onQueryChange = onQueryChange,
                onAddFriend = { onOpenPeopleRequests(PEOPLE_TAB_FIND) },
                onCreateChat = { onGlobalSearchNavigate(DISCOVER_START_CREATE_CHAT) },
                onCreateChannel = { onGlobalSearchNavigate(DISCOVER_START_CREATE_CHANNEL) },
                onFriends = { onOpenPeopleRequests(PEOPLE_TAB_FRIENDS) },
                onJoinByLink = { onGlobalSearchNavigate(DISCOVER_START_JOIN) },
                onSettings = onSettingsClick,
                onLogout = { confirmLogout = true },
            )
            // Wraps every state, but its indicator follows `isRefreshing`, which is always false
            // for Loading and Error.
            PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Loading shows a spinner and Error shows a full-screen message with retry.
                // Content and Empty share the list branch below and are told apart by the safe
                // casts.
                when (state) {
                    is DialogsUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = LorroliaColors.PrimaryBright)
                    }
                    is DialogsUiState.Error -> DialogsErrorContent(message = state.message, onRetry = onRetry)
                    else -> {
                        val content = state as? DialogsUiState.Content
                        val empty = state as? DialogsUiState.Empty
                        // Empty has no rows. For Content, pinned chats are lifted to the top using
                        // the current pins, so pinning or unpinning reorders the list immediately,
                        // before the server answers.
                        val rows = content?.filteredItems?.withPinsOnTop(chatPins.value).orEmpty()
                        val errorTitle = content?.partialErrorTitle ?: empty?.partialErrorTitle
                        val errorSubtitle = content?.partialErrorSubtitle ?: empty?.partialErrorSubtitle
                        // The banner texts and `searchEmpty` come from whichever of Content or
                        // Empty is active. `searchEmpty` is false when neither provides a value.
                        val searchEmpty = content?.searchEmpty ?: empty?.searchEmpty ?: false
                        // Rebuilt on every composition with the shared state holders, so the rows
                        // can read and change pins, mutes, marks and the sheet target.
                        val rowContent = DialogListItemContent(
                            items = rows,
                            imageLoader = imageLoader,
                            rest = rest,
                            actionScope = actionScope,
                            onOpenDialog = onDialogClick,
                            chatPinsState = chatPins,
                            mutesState = mutes,
                            marksState = marks,
                            actionsItemState = actionsItem,
                        )
                        // The bottom padding (170dp with the music strip, 100dp without) lets the
                        // last rows scroll clear of the overlaid bottom column.
                        LazyColumn(
                            state = listState,
                            modifier = Modifier
                                .fillMaxSize()
                                .hazeSource(hazeState)
                                .testTag("dialogs_list"),
                            contentPadding = PaddingValues(bottom = if (showMusicTab) 170.dp else 100.dp),
                        ) {
                            // The banner is the first item, with a fixed key.
                            if (errorTitle != null) {
                                item(key = "partial_error") {
                                    DialogsPartialErrorBanner(errorTitle, errorSubtitle, onRetry)
                                }
                            }
                            // The "Уже у вас" header appears only when there is a query and both
                            // local rows and global results exist, so it never heads an empty
                            // section.
                            if (query.isNotBlank() && rows.isNotEmpty() && globalGroups.isNotEmpty()) {
                                item(key = "local_header") { GlobalSearchHeader("Уже у вас") }
                            }
                            // Keys come from `stableKey`. LazyColumn needs keys to be unique, so
                            // no two rows may share a `stableKey`, and none may equal the fixed
                            // keys used here ("partial_error", "local_header", "hint",
                            // "global_header_<n>").
                            items(
                                count = rows.size,
                                key = DialogListItemKey({ it.stableKey }, rows),
                                contentType = DialogListItemContentType(NullItemKey, rows),
                            ) { index -> rowContent(this, index) }
                            // The first matching case wins. A search with no local match shows
                            // "Ничего не найдено" only when there are also no global groups. An
                            // empty category in Content comes next. The Empty-state invitation
                            // appears only when there is no search and the query is blank.
                            val hint = when {
                                searchEmpty && globalGroups.isEmpty() -> "Ничего не найдено"
                                content?.categoryEmpty == true -> "В этой категории пока ничего нет"
                                empty != null && !searchEmpty && query.isBlank() -> "Пока нет чатов. Найдите друзей или каналы через меню «+»."
                                else -> null
                            }
                            if (hint != null) {
                                item(key = "hint") {
                                    Text(
                                        text = hint,
                                        color = LorroliaColors.TextSecondary,
                                        style = MaterialTheme.typography.bodyMedium,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                                    )
                                }
                            }
                            // Global results follow the local rows. Headers are keyed by group
                            // index, and hits have no key, so they are identified by position.
                            globalGroups.forEachIndexed { groupIndex, group ->
                                item(key = "global_header_$groupIndex") { GlobalSearchHeader(group.title) }
                                items(
                                    count = group.hits.size,
                                    contentType = GlobalSearchHitContentType(NullItemKey, group.hits),
                                ) { index ->
                                    GlobalSearchHitContent(
                                        items = group.hits,
                                        imageLoader = imageLoader,
                                        onOpenProfile = onOpenUserProfile,
                                        onOpenDialog = onDialogClick,
                                    )(this, index)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Aligned to the bottom above the navigation bar: the optional music strip sits on top,
        // with the category bubble below it.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (showMusicTab) {
                DialogsMusicStrip(hazeState = hazeState, imageLoader = imageLoader, onOpen = onMusicClick)
            }
            DialogsCategoryBubble(
                selectedCategory = category,
                onCategorySelected = onCategorySelected,
                hazeState = hazeState,
            )
        }
    }

    // Every action clears `actionsItem` first, so the sheet closes before any follow-up dialog or
    // request.
    actionsItem.value?.let { target ->
        val key = muteKey(target)
        // Computed from the current pins each time the sheet is composed, so the sheet label and
        // the toggle below agree.
        val pinned = chatPins.value.indexOfPin(target) >= 0
        DialogActionsSheet(
            target = target,
            pinned = pinned,
            muted = key in mutes.value,
            onDismiss = { actionsItem.value = null },
            onTogglePin = {
                actionsItem.value = null
                val before = chatPins.value
                val next = if (pinned) {
                    // Unpinning removes every pin that matches the target.
                    before.filterNot { it.matches(target) }
                } else if (before.size >= CHAT_PINS_MAX) {
                    // At the limit nothing changes: a Toast is shown and the return leaves only
                    // this callback. The sheet is already closed because `actionsItem` was cleared
                    // above.
                    Toast.makeText(context, "Можно закрепить не больше $CHAT_PINS_MAX чатов", Toast.LENGTH_SHORT).show()
                    return@DialogActionsSheet
                } else {
                    // A new pin goes to the front, so the most recently pinned chat lists first.
                    // The local list is replaced before `saveChatPins` runs, and that helper
                    // receives both `next` and `before`.
                    listOf(target.toChatPin()) + before
                }
                chatPins.value = next
                actionScope.launch { saveChatPins(rest, next, before, context, chatPins) }
            },
            onMute = {
                actionsItem.value = null
                muteTarget = target
            },
            onUnmute = {
                actionsItem.value = null
                mutes.value = mutes.value - key
                actionScope.launch { unmuteDialog(rest, target, key, context, mutes) }
            },
            onDelete = {
                actionsItem.value = null
                deleteTarget = target
            },
        )
    }

    // The picked duration code is added to the local set under the row's key before `applyMute`
    // sends it.
    muteTarget?.let { target ->
        MuteDurationDialog(
            onDismiss = { muteTarget = null },
            onPick = { code ->
                muteTarget = null
                val key = muteKey(target)
                mutes.value = mutes.value + key
                actionScope.launch { applyMute(rest, target, code, key, context, mutes) }
            },
        )
    }

    // Deleting only starts after confirmation, and `onRefresh` is handed to `deleteDialog` along
    // with the target.
    deleteTarget?.let { target ->
        ConfirmDialog(
            title = when (target.kind) {
                // The wording follows the chat kind, matching the delete label in the actions
                // sheet.
                DialogKind.Direct -> "Удалить чат «${target.title}»?"
                DialogKind.Group -> "Покинуть группу «${target.title}»?"
                DialogKind.Channel -> "Отписаться от канала «${target.title}»?"
            },
            onDismiss = { deleteTarget = null },
            onConfirm = {
                deleteTarget = null
                actionScope.launch { deleteDialog(target, rest, currentAccountId, context, onRefresh) }
            },
        )
    }

    // `onLogout` is called only from the confirm button.
    if (confirmLogout) {
        ConfirmDialog(
            title = "Выйти из аккаунта?",
            onDismiss = { confirmLogout = false },
            onConfirm = {
                confirmLogout = false
                onLogout()
            },
        )
    }
}

/**
 * Search field plus two dropdown menus. Each menu item closes its own menu before calling its
 * callback, so the menu is gone before navigation happens.
 */
@Composable
private fun DialogsTopBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onAddFriend: () -> Unit,
    onCreateChat: () -> Unit,
    onCreateChannel: () -> Unit,
    onFriends: () -> Unit,
    onJoinByLink: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    // The open flags live only in the top bar. They start closed and are not saved across process
    // death.
    var addMenuOpen by remember { mutableStateOf(false) }
    var moreMenuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field is controlled: it shows `query` from the state, and every edit goes through
        // `onQueryChange`, so the text changes only when the state does.
        TextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .weight(1f)
                .testTag("dialogs_search"),
            placeholder = { Text("Поиск", color = LorroliaColors.TextSecondary) },
            singleLine = true,
            leadingIcon = {
                Icon(
                    imageVector = Icons.Filled.Search,
                    contentDescription = null,
                    tint = LorroliaColors.TextSecondary,
                )
            },
            trailingIcon = if (query.isNotEmpty()) {
                {
                    // Clearing sends an empty query, which also clears the global search results.
                    IconButton(onClick = { onQueryChange("") }) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = "Очистить",
                            tint = LorroliaColors.TextSecondary,
                        )
                    }
                }
            } else {
                // A null trailing icon removes the slot entirely when there is nothing to clear.
                null
            },
            shape = RoundedCornerShape(22.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = LorroliaColors.TextPrimary,
                unfocusedTextColor = LorroliaColors.TextPrimary,
                focusedContainerColor = LorroliaColors.Surface,
                unfocusedContainerColor = LorroliaColors.Surface,
                cursorColor = LorroliaColors.PrimaryBright,
                focusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
                unfocusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
            ),
        )
        // The Box anchors the dropdown to its button.
        Box {
            IconButton(
                onClick = { addMenuOpen = true },
                modifier = Modifier.testTag("dialogs_add_menu"),
            ) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = "Создать или добавить",
                    tint = LorroliaColors.TextPrimary,
                )
            }
            DropdownMenu(expanded = addMenuOpen, onDismissRequest = { addMenuOpen = false }) {
                DropdownMenuItem(
                    text = { Text(text = "Добавить друга") },
                    onClick = { addMenuOpen = false; onAddFriend() },
                )
                DropdownMenuItem(
                    text = { Text(text = "Создать чат") },
                    onClick = { addMenuOpen = false; onCreateChat() },
                )
                DropdownMenuItem(
                    text = { Text(text = "Создать канал") },
                    onClick = { addMenuOpen = false; onCreateChannel() },
                )
            }
        }
        Box {
            IconButton(
                onClick = { moreMenuOpen = true },
                modifier = Modifier.testTag("dialogs_more_menu"),
            ) {
                Icon(
                    imageVector = Icons.Filled.MoreVert,
                    contentDescription = stringResource(id = R.string.dialogs_menu_cd),
                    tint = LorroliaColors.TextPrimary,
                )
            }
            DropdownMenu(expanded = moreMenuOpen, onDismissRequest = { moreMenuOpen = false }) {
                DropdownMenuItem(
                    text = { Text(text = "Друзья") },
                    onClick = { moreMenuOpen = false; onFriends() },
                )
                DropdownMenuItem(
                    text = { Text(text = "Вступить по ссылке") },
                    onClick = { moreMenuOpen = false; onJoinByLink() },
                )
                DropdownMenuItem(
                    text = { Text(text = "Настройки") },
                    onClick = { moreMenuOpen = false; onSettings() },
                )
                // In the screen this callback only opens the logout confirmation.
                DropdownMenuItem(
                    text = { Text(text = stringResource(id = R.string.home_logout)) },
                    onClick = { moreMenuOpen = false; onLogout() },
                )
            }
        }
    }
}

@Composable
private fun DialogsErrorContent(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = message,
            color = LorroliaColors.TextPrimary,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        // The retry here and the banner's retry both call the same `onRetry`.
        TextButton(onClick = onRetry, modifier = Modifier.testTag("dialogs_retry")) {
            Text(
                text = stringResource(id = R.string.bootstrap_retry),
                color = LorroliaColors.PrimaryBright,
            )
        }
    }
}

/** Warning above the list when some sources failed (for example, while offline). */
@Composable
private fun DialogsPartialErrorBanner(title: String, subtitle: String?, onRetry: () -> Unit) {
    // Padding before `background` acts as an outer margin, and padding after it spaces the text
    // inside the rounded surface.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(LorroliaColors.SurfaceElevated, RoundedCornerShape(14.dp))
            .padding(start = 14.dp, top = 8.dp, bottom = 8.dp, end = 4.dp)
            .testTag("dialogs_partial_error"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = LorroliaColors.StatusWarning, style = MaterialTheme.typography.titleSmall)
            // A blank subtitle is left out completely, because `DialogsPartialErrorCopy.subtitle`
            // can return "".
            if (!subtitle.isNullOrBlank()) {
                Text(text = subtitle, color = LorroliaColors.TextSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        TextButton(onClick = onRetry) {
            Text(
                text = stringResource(id = R.string.bootstrap_retry),
                color = LorroliaColors.PrimaryBright,
            )
        }
    }
}

/** Long-press actions of a row: pin or unpin, mute or unmute, delete / leave / unsubscribe. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DialogActionsSheet(
    target: DialogListItem,
    pinned: Boolean,
    muted: Boolean,
    onDismiss: () -> Unit,
    onTogglePin: () -> Unit,
    onMute: () -> Unit,
    onUnmute: () -> Unit,
    onDelete: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = LorroliaColors.SurfaceElevated,
        contentColor = LorroliaColors.TextPrimary,
        modifier = Modifier.testTag("dialog_actions"),
    ) {
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp)) {
            Text(
                text = target.title,
                color = LorroliaColors.TextSecondary,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            // The label follows `pinned`, which the screen computes from `indexOfPin`.
            DialogActionRow(if (pinned) "Открепить" else "Закрепить", "dialog_action_pin", onTogglePin)
            // Only one of mute or unmute is offered, chosen by whether the row's key is in the
            // mute set.
            if (muted) {
                DialogActionRow("Включить уведомления", "dialog_action_unmute", onUnmute)
            } else {
                DialogActionRow("Заглушить уведомления", "dialog_action_mute", onMute)
            }
            DialogActionRow(
                text = when (target.kind) {
                    DialogKind.Direct -> "Удалить чат"
                    DialogKind.Group -> "Покинуть группу"
                    DialogKind.Channel -> "Отписаться"
                },
                testTag = "dialog_action_delete",
                onClick = onDelete,
                danger = true,
            )
        }
    }
}

@Composable
private fun DialogActionRow(text: String, testTag: String, onClick: () -> Unit, danger: Boolean = false) {
    // `clickable` is placed before `padding`, so the whole padded row is tappable. The danger
    // colour marks the destructive action.
    Text(
        text = text,
        color = if (danger) LorroliaColors.Error else LorroliaColors.TextPrimary,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp)
            .testTag(testTag),
    )
}

@Composable
private fun MuteDurationDialog(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // There is no confirm button: tapping a duration picks it directly, and Cancel or an outside
    // tap dismisses the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Заглушить уведомления",
                color = LorroliaColors.TextPrimary,
            )
        },
        text = {
            Column {
                // For example, tapping "На 8 часов" calls `onPick("8h")`, and that row's test tag
                // is "mute_8h".
                MuteDurations.forEach { (label, code) ->
                    Text(
                        text = label,
                        color = LorroliaColors.TextPrimary,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(code) }
                            .padding(vertical = 12.dp)
                            .testTag("mute_$code"),
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(text = "Отмена") }
        },
        containerColor = LorroliaColors.SurfaceElevated,
    )
}

@Composable
private fun ConfirmDialog(title: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Used for both deleting a chat and logging out. Only "Да" calls `onConfirm`.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = title, color = LorroliaColors.TextPrimary) },
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.testTag("confirm_yes")) {
                Text(text = "Да", color = LorroliaColors.Error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(text = "Отмена") }
        },
        containerColor = LorroliaColors.SurfaceElevated,
    )
}

/** Keys of the active mutes in a `GET me/mutes` answer (`keys`, or `mutes[].key`). */
private fun JSONObject.muteKeys(): Set<String> {
    // Accepts either answer format and merges them. The LinkedHashSet drops keys that appear in
    // both and keeps first-seen order. Blank entries are skipped.
    val out = LinkedHashSet<String>()
    optJSONArray("keys")?.let { keys ->
        for (i in 0 until keys.length()) keys.optString(i).takeIf { it.isNotBlank() }?.let(out::add)
    }
    // For example, {"mutes":[{"key":"dm:5"}]} gives {"dm:5"}. Entries that are not objects are
    // ignored.
    optJSONArray("mutes")?.let { list ->
        for (i in 0 until list.length()) {
            list.optJSONObject(i)?.optString("key")?.takeIf { it.isNotBlank() }?.let(out::add)
        }
    }
    return out
}

/** `GET me/chat-marks` answer: `{ "marks": { "<key>": { "reactions", "mentions" } } }`. */
private fun JSONObject.chatMarks(): Map<String, ChatMarks> {
    // Without a "marks" object the result is an empty map, which clears every badge.
    val obj = optJSONObject("marks") ?: return emptyMap()
    val out = LinkedHashMap<String, ChatMarks>()
    for (key in obj.keys()) {
        // Values that are not objects are skipped. Missing counts read as 0 through `optInt`, so
        // {"gc:7":{"reactions":2}} becomes `ChatMarks(2, 0)`. Entries whose `isEmpty` is true are
        // not stored.
        val mark = obj.optJSONObject(key) ?: continue
        val value = ChatMarks(mark.optInt("reactions"), mark.optInt("mentions"))
        if (!value.isEmpty) out[key] = value
    }
    return out
}
