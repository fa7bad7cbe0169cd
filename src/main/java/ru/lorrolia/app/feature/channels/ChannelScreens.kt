/*
 * The channel screens: Discover (channels and groups, create one, join a group by link or code)
 * and a channel's feed. The feed keeps its posts in one snapshot list, newest first; pages of older
 * posts are appended at the end, and the channel:* socket events change the list in place through
 * ChannelEventCollector. Post changes go through replacePost, which swaps in an edited copy so the
 * list notices the change. Posts are reacted to, voted on, commented, entered (giveaways), edited
 * and deleted from here; publishers write new posts in the composer at the bottom.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.core.network.urlPart
import ru.lorrolia.app.core.ui.components.LorroliaChip
import ru.lorrolia.app.core.ui.components.LorroliaLoading
import ru.lorrolia.app.core.ui.components.LorroliaMessage
import ru.lorrolia.app.core.ui.components.LorroliaScreen
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.uploads.PlaintextUploadRepository
import ru.lorrolia.app.feature.groupmanage.uploadPickedFile

// ---------------------------------------------------------------------------------------------
// Shared helpers
// ---------------------------------------------------------------------------------------------

@JvmName("toastWithContext")
internal fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/**
 * Both this extension and the plain function above compile to the same JVM signature, a static
 * toast(Context, String). That clash is why the plain one carries a JvmName. Each shows a short
 * toast with the given text.
 */
internal fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

/**
 * Forwards to the plain toast, so callers that pass the context as an argument share one way of
 * showing a short message.
 */
internal fun channelScreenToast(context: Context, text: String) = toast(context, text)

/**
 * Applies [change] to a copy of the post with this id and puts the copy in its place, so the list
 * reports the change. A post that is not in the list is left alone.
 */
internal fun replacePost(posts: SnapshotStateList<JSONObject>, id: String, change: (JSONObject) -> Unit) {
    // Only the first post whose "id" matches is replaced. When nothing matches, the function
    // returns before change runs, so the caller's edit is dropped without notice.
    val index = posts.indexOfFirst { it.optString("id") == id }
    if (index < 0) return
    // Serialising and parsing again gives a deep copy, so the edit never touches the object still
    // held elsewhere, for example by an open dialog. Changing the stored object in place would not
    // be seen by the list, because a SnapshotStateList records only writes to its own slots and
    // not changes inside its elements.
    val copy = JSONObject(posts[index].toString())
    change(copy)
    // This write to the slot is what the snapshot system records, so composables that read posts
    // recompose and the card gets the new copy.
    posts[index] = copy
}

/**
 * The extension form compiles to a static replacePost(SnapshotStateList, String, Function1), the
 * same as the top-level function it calls. The JvmName keeps the two apart on the JVM.
 */
@JvmName("replacePostIn")
internal fun SnapshotStateList<JSONObject>.replacePost(id: String, change: (JSONObject) -> Unit) =
    replacePost(this, id, change)

/**
 * Sets or clears the viewer's reaction: the reaction already chosen is taken back, another one
 * replaces it. The post takes the server's reaction counts.
 */
internal fun channelScreenReact(
    scope: CoroutineScope,
    rest: LorroliaRest,
    posts: SnapshotStateList<JSONObject>,
    context: Context,
    post: JSONObject,
    reaction: String,
) {
    // The dialog that calls this may hold a post captured when it opened. The current list copy is
    // looked up so the toggle decision sees the latest myReaction. The passed post is used only
    // when the id is no longer in the list.
    val postId = post.optString("id")
    val current = posts.firstOrNull { it.optString("id") == postId } ?: post
    scope.launch {
        // The choice is made from the state at tap time. Example: with myReaction "👍", tapping 👍
        // sends DELETE, and tapping ❤️ sends POST with emoji ❤️.
        val r = if (current.str("myReaction") == reaction) {
            rest.delete("channel-posts/${postId.urlPart()}/reactions")
        } else {
            rest.post("channel-posts/${postId.urlPart()}/reactions", JSONObject().put("emoji", reaction))
        }
        if (r.ok) {
            // The post takes the counts the server returns, not a local increment. A missing
            // "reactions" becomes an empty array.
            replacePost(posts, postId) { p ->
                p.put("reactions", r.json?.optJSONArray("reactions") ?: JSONArray())
                // JSONObject.NULL keeps the key present with a JSON null. In org.json, putting a
                // Kotlin null would remove the key instead.
                p.put("myReaction", r.json?.str("myReaction") ?: JSONObject.NULL)
            }
        } else {
            // On failure the post is left as it was and only the server's message is shown.
            toast(context, r.errorMessage)
        }
    }
}

/**
 * Votes for option [index] of the post's poll; voting for the chosen option again takes the vote
 * back. The post takes the poll the server returns.
 */
internal fun channelScreenVote(
    scope: CoroutineScope,
    rest: LorroliaRest,
    posts: SnapshotStateList<JSONObject>,
    context: Context,
    post: JSONObject,
    index: Int,
) {
    // As with reactions, the list copy is preferred over the possibly stale post the caller holds.
    val postId = post.optString("id")
    val current = posts.firstOrNull { it.optString("id") == postId } ?: post
    val mine = current.optJSONObject("poll")?.optJSONArray("myOptionIndices")
    // The vote is taken back only when the tapped index is already among the viewer's chosen
    // indices. Example: myOptionIndices [2] and tap 2 gives already = true. Tap 1 instead gives
    // false.
    val already = mine != null && (0 until mine.length()).any { mine.optInt(it) == index }
    scope.launch {
        // The request always carries a whole selection. An empty array withdraws the vote.
        // Otherwise it holds just the tapped index, so the example above sends [] for 2 and [1]
        // for 1.
        val r = rest.post(
            "channel-posts/${postId.urlPart()}/poll/vote",
            JSONObject().put("optionIndices", if (already) JSONArray() else JSONArray().put(index)),
        )
        if (r.ok) {
            // The post changes only when the answer has a "poll" object. An ok answer without one
            // leaves the card as it was.
            r.json?.optJSONObject("poll")?.let { poll -> replacePost(posts, postId) { p -> p.put("poll", poll) } }
        } else {
            toast(context, r.errorMessage)
        }
    }
}

/**
 * Builds a DeleteCommentAction from the arguments, in its own parameter order, and runs it at once
 * through the trailing invoke call.
 */
internal fun channelScreenDelComment(
    scope: CoroutineScope,
    rest: LorroliaRest,
    postId: String,
    comment: JSONObject,
    comments: SnapshotStateList<JSONObject>,
    onCountChanged: (Int) -> Unit,
    context: Context,
) = DeleteCommentAction(comment, scope, rest, postId, comments, onCountChanged, context)()

@Composable
internal fun ChannelScreenIconContent() {
    // An 18 dp delete icon in the secondary text tint, labelled for screen readers as deleting a
    // comment.
    Icon(
        imageVector = Icons.Outlined.Delete,
        contentDescription = "Удалить комментарий",
        modifier = Modifier.size(size = 18.dp),
        tint = LorroliaColors.TextSecondary,
    )
}

/**
 * The six emoji offered in the post actions dialog. The card itself shows only reactions already
 * present in a post's "reactions" array, so a new emoji can be added only from this list.
 */
private val QUICK_REACTIONS = listOf("👍", "❤️", "🔥", "😂", "😮", "😢")

// ---------------------------------------------------------------------------------------------
// Discover
// ---------------------------------------------------------------------------------------------

/**
 * Channels and groups to open or join. [initialTab] is where the chat list's menu points:
 * "create_channel" opens the new-channel form, "create_chat" the new-group form, "join" the
 * invite form (both on the groups tab); anything else starts on the channels list. A channel row
 * opens the channel, a group row the group (or its topics when it is advanced).
 */
@Composable
fun DiscoverScreen(
    initialTab: String,
    rest: LorroliaRest,
    imageLoader: ImageLoader,
    onBack: () -> Unit,
    onOpenChannel: (String, String) -> Unit,
    onOpenPublicGroup: (String, String, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The channels tab is chosen unless initialTab is "create_chat", "join" or "groups". So
    // "create_channel" starts on channels and "create_chat" on groups. The create form then reads
    // the tab to decide between a channel and a group.
    val channelsTab = remember { mutableStateOf(initialTab != "create_chat" && initialTab != "join" && initialTab != "groups") }
    val query = remember { mutableStateOf("") }
    // Bumping this counter from the retry button restarts the load effect with unchanged tab and
    // query.
    var reload by remember { mutableIntStateOf(0) }
    // null means a load is running. It is kept apart from an empty list, which means the server
    // found nothing.
    var rows by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Both create values open the same form. Which kind it creates follows only from channelsTab.
    val createOpen = remember { mutableStateOf(initialTab == "create_chat" || initialTab == "create_channel") }
    val joinOpen = remember { mutableStateOf(initialTab == "join") }

    // Keyed on tab, query and reload, so every keystroke, tab switch or retry cancels the running
    // effect and starts a new request.
    LaunchedEffect(channelsTab.value, query.value, reload) {
        error = null
        // Clearing rows first shows the spinner for each new request, rather than the previous
        // results.
        rows = null
        // The query is trimmed. A blank query asks for the plain list, anything else adds a q
        // parameter. Example: "  news " on the channels tab requests "channels?q=news", with the
        // text passed through urlPart.
        val q = query.value.trim()
        val base = if (channelsTab.value) "channels" else "group-chats"
        val r = rest.get(if (q.isEmpty()) base else "$base?q=${q.urlPart()}")
        if (r.ok) {
            // The two endpoints name their arrays differently: "channels" for channels and "chats"
            // for groups.
            rows = r.json?.optJSONArray(if (channelsTab.value) "channels" else "chats").objects()
                // Groups the user is already in are not offered again.
                .filter { channelsTab.value || !it.optBoolean("isMember") }
        } else {
            // The server's message replaces the list, and rows stays null.
            error = r.errorMessage
        }
    }

    LorroliaScreen(
        title = "Каналы и группы",
        onBack = onBack,
        actions = {
            IconButton(onClick = { createOpen.value = true }) {
                // Opens the create form for whichever tab is selected.
                Icon(Icons.Filled.Add, contentDescription = "Создать", tint = LorroliaColors.TextPrimary)
            }
        },
    ) {
        // Switching chips changes channelsTab, which restarts the load effect for the other
        // endpoint.
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LorroliaChip("Каналы", channelsTab.value, onClick = { channelsTab.value = true })
            LorroliaChip("Группы", !channelsTab.value, onClick = { channelsTab.value = false })
        }
        // Each change of this field is a key of the load effect, so the list reloads as the user
        // types.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            label = { Text("Название") },
            singleLine = true,
            trailingIcon = if (query.value.isNotEmpty()) {
                {
                    // Clearing the field also restarts the load, back to the unfiltered list.
                    IconButton(onClick = { query.value = "" }) {
                        Icon(Icons.Filled.Close, contentDescription = "Очистить", tint = LorroliaColors.TextSecondary)
                    }
                }
            } else null,
        )
        // Joining by invite is offered only on the groups tab. Channels have no invite form here.
        if (!channelsTab.value) {
            TextButton(onClick = { joinOpen.value = true }, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text("Вступить по приглашению", color = LorroliaColors.PrimaryBright)
            }
        }
        // rows is a delegated property, so Kotlin cannot smart-cast it. Copying it into a local
        // val lets the null and empty checks below narrow its type.
        val list = rows
        when {
            // An error takes precedence over any rows. Retry bumps reload, which clears the error
            // at the start of the next run.
            error != null -> LorroliaMessage(error!!, onRetry = { reload++ })
            list == null -> LorroliaLoading()
            // The empty text depends on the query. With no query it invites searching or creating.
            // With one it says nothing was found.
            list.isEmpty() -> LorroliaMessage(if (query.value.isBlank()) "Здесь пока пусто. Найдите по названию или создайте свой." else "Ничего не найдено")
            else -> {
                // Built once per composition with the current list and the tab state, then called
                // for each index inside the lazy column.
                val content = ChannelItemContent(list, onOpenChannel, onOpenPublicGroup, channelsTab, imageLoader)
                LazyColumn(Modifier.fillMaxSize()) {
                    // The key and content type come from helper objects that are given the same
                    // list. The lambda handed to ChannelKeyProvider reads a row's "id".
                    items(
                        count = list.size,
                        key = ChannelKeyProvider({ (it as JSONObject).optString("id") }, list),
                        contentType = ItemContentTypeAt(DiscoverItemKey, list),
                    ) { index -> content(this, index) }
                }
            }
        }
    }

    if (createOpen.value) {
        // These remembers sit inside the if, so they leave composition when the form closes.
        // Reopening the form starts with empty fields again.
        var name by remember { mutableStateOf("") }
        var description by remember { mutableStateOf("") }
        var isPrivate by remember { mutableStateOf(false) }
        var advanced by remember { mutableStateOf(false) }
        var busy by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { createOpen.value = false },
            title = { Text(if (channelsTab.value) "Новый канал" else "Новая группа") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // take caps pasted text as well as typed text: 64 characters for the name, 500
                    // for the description.
                    OutlinedTextField(name, { name = it.take(64) }, label = { Text("Название") }, singleLine = true)
                    OutlinedTextField(description, { description = it.take(500) }, label = { Text("Описание") })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(isPrivate, { isPrivate = it })
                        Text("Закрытый", color = LorroliaColors.TextPrimary)
                    }
                    // The topics option exists only for groups. For a channel, advanced stays
                    // false but is still passed on.
                    if (!channelsTab.value) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(advanced, { advanced = it })
                            Text("С темами", color = LorroliaColors.TextPrimary)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            // Only the name is trimmed. The description goes as typed. The create
                            // call also gets the tab and the form's open state, plus both open
                            // callbacks.
                            createDiscoverItem(
                                name.trim(), isPrivate, description, advanced, rest,
                                onOpenChannel, onOpenPublicGroup, context, channelsTab, createOpen,
                            )
                            // busy is reset after the call returns, whatever its result, so the
                            // button is usable again if the form is still open.
                            busy = false
                        }
                    },
                    enabled = !busy && name.isNotBlank(),
                ) { Text("Создать") }
            },
            dismissButton = { TextButton(onClick = { createOpen.value = false }) { Text("Отмена") } },
        )
    }

    if (joinOpen.value) {
        // Kept as a MutableState rather than a delegate, because joinGroupByInvite receives the
        // state object itself.
        val link = remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { joinOpen.value = false },
            title = { Text("Вступить по приглашению") },
            text = {
                OutlinedTextField(link.value, { link.value = it }, label = { Text("Ссылка или код") }, singleLine = true)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            // The success callback closes the join form before opening the group,
                            // so the dialog is gone when the group screen takes over.
                            joinGroupByInvite(rest, { id, title, adv ->
                                joinOpen.value = false
                                onOpenPublicGroup(id, title, adv)
                            }, context, link)
                            // Reset after the call whatever happened, so a failed join can be
                            // tried again.
                            busy = false
                        }
                    },
                    enabled = !busy && link.value.isNotBlank(),
                ) { Text("Вступить") }
            },
            dismissButton = { TextButton(onClick = { joinOpen.value = false }) { Text("Отмена") } },
        )
    }
}

// ---------------------------------------------------------------------------------------------
// Channel feed
// ---------------------------------------------------------------------------------------------

/**
 * A channel's feed. [channelId] is the channel's id; [title] is shown until the channel loads.
 * [realtimeClient] delivers the channel:* events (none when it is not connected).
 */
@Composable
fun ChannelScreen(
    rest: LorroliaRest,
    realtimeClient: LorroliaRealtimeClient?,
    plaintextUploads: PlaintextUploadRepository,
    imageLoader: ImageLoader,
    channelId: String,
    title: String,
    myUserId: String,
    onBack: () -> Unit,
    onOpenAuthor: (String) -> Unit,
    onManageChannel: () -> Unit,
) {
    // Context for toasts and the share intent. The scope belongs to this screen and outlives the
    // dialogs opened from it.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Keyed on channelId, so opening a different channel in the same place starts from an empty
    // list.
    val posts = remember(channelId) { mutableStateListOf<JSONObject>() }
    // A plain MutableState, not a delegate, because the subscribe and unsubscribe calls are handed
    // the state object itself. Incrementing it reruns the load effect.
    val reload = remember { mutableIntStateOf(0) }
    var info by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set only after both requests succeed, and never set back to false. A later failed reload
    // therefore keeps the feed on screen, and the error is shown only before the first full load.
    var loaded by remember { mutableStateOf(false) }
    // Both flags are MutableStates shared with LoadOlderPostsAction. They gate the paging check in
    // the scroll effect.
    val hasMore = remember { mutableStateOf(false) }
    val loadingOlder = remember { mutableStateOf(false) }
    // A non-null post opens the comments dialog or the actions dialog for that post. Writing null
    // closes it.
    val commentsFor = remember { mutableStateOf<JSONObject?>(null) }
    val actionsFor = remember { mutableStateOf<JSONObject?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var aboutOpen by remember { mutableStateOf(false) }

    // The channel and its newest page; runs again after subscribing or unsubscribing.
    LaunchedEffect(channelId, reload.intValue) {
        error = null
        // The channel info is fetched first. If it fails, the effect returns before the posts
        // request, and info keeps any earlier value.
        val c = rest.get("channels/${channelId.urlPart()}")
        if (!c.ok) {
            error = c.errorMessage
            return@LaunchedEffect
        }
        // info holds the whole answer. The channel object, membership, canPost and canEdit are all
        // read from it further down.
        info = c.json
        // Only the newest 30 posts are loaded here. Older pages come from the scroll effect.
        val r = rest.get("channels/${channelId.urlPart()}/posts?limit=30")
        if (r.ok) {
            // Pages come oldest first; the list keeps the newest post at index 0.
            val page = r.json?.optJSONArray("posts").objects().asReversed()
            // Clearing and refilling replaces the whole list. Older pages loaded before and posts
            // added by events are dropped, and the list starts again from this page.
            posts.clear()
            posts.addAll(page)
            // hasMore is true only when the answer says so explicitly. A missing field stops
            // paging.
            hasMore.value = r.json?.optBoolean("hasMore") == true
        } else {
            error = r.errorMessage
            // Returning here skips loaded = true, so a first load that fails on posts still shows
            // the error with a retry.
            return@LaunchedEffect
        }
        loaded = true
    }

    // Live events of this channel while the screen is open.
    if (realtimeClient != null) {
        // The join is sent when the screen enters composition or when client or channel change.
        // DisposableEffect must end with a DisposableEffectResult, and the returned
        // ChannelLeaveOnDispose is that result. Its dispose runs when the keys change or the
        // screen leaves.
        DisposableEffect(realtimeClient, channelId) {
            realtimeClient.emitChannelJoin(channelId)
            ChannelLeaveOnDispose(realtimeClient, channelId)
        }
        LaunchedEffect(realtimeClient, channelId) {
            // The collection runs until the effect is cancelled, that is, until the screen leaves
            // or a key changes. Only events that pass the channelId filter reach the collector,
            // which is handed the shared posts list.
            ChannelIdFilterFlow(realtimeClient.channelEvents, channelId).collect(ChannelEventCollector(posts))
        }
    }

    // Older posts load when the last loaded one (the oldest, at the top) comes into view.
    LaunchedEffect(listState, channelId) {
        // snapshotFlow emits the index of the last visible item whenever it changes. With
        // reverseLayout that item is the one highest on screen, the oldest loaded. It emits -1
        // when nothing is laid out.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }.collect { last ->
            if (hasMore.value && !loadingOlder.value && posts.isNotEmpty() && last >= posts.size - 3) {
                // A load starts when the top visible index is within 3 of the end. Example: with
                // 30 posts, index 27 passes because 27 >= 27. The flag is set before the action
                // runs, so later emissions during the load do not start a second one.
                loadingOlder.value = true
                LoadOlderPostsAction(posts, rest, channelId, loadingOlder, hasMore, context)()
            }
        }
    }

    // Everything below defaults to false or null until info arrives, so the menu offers only About
    // and Share at first.
    val channel = info?.optJSONObject("channel")
    val subscribed = channel?.optBoolean("isSubscribed") == true
    // Owners are never offered "Отписаться". The check reads "membership" from the top of the
    // answer, not from the channel object.
    val isOwner = info?.str("membership") == "owner"
    val canPost = info?.optBoolean("canPost") == true
    val canEdit = info?.optBoolean("canEdit") == true

    // The title falls back from the loaded channel title to the title passed in, and to "Канал"
    // when that is blank.
    LorroliaScreen(
        title = channel?.str("title") ?: title.ifBlank { "Канал" },
        onBack = onBack,
        subtitle = channel?.let { "Подписчиков: ${it.optInt("subscriberCount")}" },
        actions = {
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "Меню канала", tint = LorroliaColors.TextPrimary)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text("О канале") }, onClick = { menuOpen = false; aboutOpen = true })
                    // The shared text is the title, plus a newline and a link built from the slug
                    // when the channel has one. runCatching drops any failure to start the
                    // chooser, such as ActivityNotFoundException, without a message.
                    DropdownMenuItem(text = { Text("Поделиться") }, onClick = {
                        menuOpen = false
                        val slug = channel?.str("slug")
                        val text = (channel?.str("title") ?: title) + (slug?.let { "\nhttps://invite.example/c/$it" } ?: "")
                        runCatching {
                            context.startActivity(
                                Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    })
                    // Both items are shown only with canEdit, and both call onManageChannel.
                    if (canEdit) {
                        DropdownMenuItem(text = { Text("Управление каналом") }, onClick = { menuOpen = false; onManageChannel() })
                        DropdownMenuItem(text = { Text("Подписчики") }, onClick = { menuOpen = false; onManageChannel() })
                    }
                    if (subscribed && !isOwner) {
                        // The unsubscribe call gets the reload state along with the channel id and
                        // context.
                        DropdownMenuItem(text = { Text("Отписаться") }, onClick = {
                            menuOpen = false
                            scope.launch { channelScreenUnsubscribe(rest, channelId, context, reload) }
                        })
                    }
                }
            }
        },
    ) {
        when {
            // An error replaces the content only before the first full load. After that, failures
            // leave the list in place.
            error != null && !loaded -> LorroliaMessage(error!!, onRetry = { reload.intValue++ })
            !loaded -> LorroliaLoading()
            else -> {
                // Built once per composition from the shared state. The lambda then renders one
                // post per index.
                val postItem = ChannelPostItem(posts, imageLoader, scope, rest, context, listState, posts, commentsFor, actionsFor)
                // reverseLayout puts index 0 at the bottom. The newest post therefore sits just
                // above the composer, and appended older pages grow upwards.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = listState,
                    reverseLayout = true,
                ) {
                    // The empty text is the only other item when there are no posts. With
                    // reverseLayout it appears at the bottom.
                    if (posts.isEmpty()) {
                        item {
                            Text(
                                text = "Пока нет публикаций",
                                modifier = Modifier.padding(all = 24.dp),
                                color = LorroliaColors.TextSecondary,
                            )
                        }
                    }
                    // Keys come from post ids, so inserting a new post at index 0 does not shift
                    // the state of the cards already shown.
                    items(
                        count = posts.size,
                        key = ItemKeyAt({ (it as JSONObject).optString("id") }, posts),
                        contentType = ItemContentTypeAt(NoContentType, posts),
                    ) { index -> with(postItem) { invoke(index) } }
                    // Placed after the posts, so in the reversed layout the spinner appears above
                    // the oldest post while a page loads.
                    if (loadingOlder.value) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(Modifier.size(22.dp), color = LorroliaColors.PrimaryBright)
                            }
                        }
                    }
                }
                when {
                    // While not subscribed, the subscribe button takes the composer's place. Even
                    // a user with canPost sees the composer only after subscribing.
                    !subscribed -> Button(
                        onClick = { scope.launch { SubscribeAction(rest, channelId, reload, context)() } },
                        modifier = Modifier.fillMaxWidth().padding(16.dp).navigationBarsPadding(),
                        colors = ButtonDefaults.buttonColors(containerColor = LorroliaColors.Primary),
                    ) { Text("Подписаться") }
                    // The composer is shown only to subscribers whose channel info grants canPost.
                    canPost -> ChannelComposer(rest, plaintextUploads, channelId, posts)
                }
            }
        }
    }

    // The About dialog joins up to three lines. The description and the slug are skipped when
    // missing, and the open or closed line is always present. Example: no description and slug
    // "news" give "@news" then "Открытый канал".
    if (aboutOpen) {
        AlertDialog(
            onDismissRequest = { aboutOpen = false },
            title = { Text(channel?.str("title") ?: title) },
            text = {
                Text(
                    listOfNotNull(
                        channel?.str("description"),
                        channel?.str("slug")?.let { "@$it" },
                        if (channel?.optBoolean("isPrivate") == true) "Закрытый канал" else "Открытый канал",
                    ).joinToString("\n"),
                )
            },
            confirmButton = { TextButton(onClick = { aboutOpen = false }) { Text("Закрыть") } },
        )
    }

    // The comments dialog receives canEdit as its moderation flag and the feed list, so comment
    // counts can be written back into the post.
    commentsFor.value?.let { post ->
        ChannelCommentsDialog(post, rest, imageLoader, canEdit, myUserId, posts, onOpenAuthor, onDismiss = { commentsFor.value = null })
    }

    // onReact passes the post captured when the dialog opened. channelScreenReact then looks up
    // the current list copy before deciding whether to add or take back.
    actionsFor.value?.let { post ->
        ChannelPostActionsDialog(post, rest, scope, posts, myUserId, canEdit, onReact = { emoji ->
            channelScreenReact(scope, rest, posts, context, post, emoji)
        }, onDismiss = { actionsFor.value = null })
    }
}

/**
 * One post: the author line when the channel signs posts, the text, the media, a poll or a
 * giveaway, and the reactions, comments and views line. [onOpenSource] scrolls to the post a
 * repost came from.
 */
@Composable
internal fun ChannelPostCard(
    post: JSONObject,
    imageLoader: ImageLoader,
    onReact: (String) -> Unit,
    onVote: (Int) -> Unit,
    onGiveaway: (String) -> Unit,
    onShowComments: () -> Unit,
    onShowActions: () -> Unit,
    rest: LorroliaRest,
    onOpenSource: (String) -> Unit,
) {
    // A tap anywhere on the card that no inner element handles opens the actions dialog.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(LorroliaColors.Glass)
            .clickable(onClick = onShowActions),
    ) {
        // Only a post with a "sourcePostId" shows the forwarded line. Tapping it hands that id to
        // onOpenSource.
        post.str("sourcePostId")?.let { sourceId ->
            Text(
                "Переслано из ленты",
                color = LorroliaColors.PrimaryBright,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp).clickable { onOpenSource(sourceId) },
            )
        }
        // The author line appears only when the post carries "authorName".
        post.str("authorName")?.let {
            Text(it, color = LorroliaColors.PrimaryBright, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp))
        }
        val media = post.optJSONArray("mediaItems").objects()
        if (media.isNotEmpty()) {
            Spacer(Modifier.size(6.dp))
            // Media is blurred when either "mediaSpoiler" or "spoiler" is true.
            ChannelPostMedia(media, post.optBoolean("mediaSpoiler") || post.optBoolean("spoiler"), imageLoader)
        }
        post.str("text")?.let {
            Text(it, color = LorroliaColors.TextPrimary, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
        }
        post.optJSONObject("poll")?.let { poll -> ChannelPoll(poll, onVote) }
        post.optJSONObject("giveaway")?.let { g -> ChannelGiveaway(g, onGiveaway) }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The viewer's current reaction is highlighted. Tapping any chip calls onReact with
            // its emoji, which adds it or takes it back as channelScreenReact decides.
            val mine = post.str("myReaction")
            post.optJSONArray("reactions").objects().forEach { r ->
                val emoji = r.optString("emoji")
                Text(
                    "$emoji ${r.optInt("count")}",
                    fontSize = 13.sp,
                    color = LorroliaColors.TextPrimary,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (emoji == mine) LorroliaColors.Primary.copy(alpha = 0.45f) else Color.White.copy(alpha = 0.06f))
                        .clickable { onReact(emoji) }
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
            // The weighted spacer pushes the comment count and the views to the end of the row
            // after the reaction chips.
            Spacer(Modifier.weight(1f))
            Text(
                "💬 ${post.optInt("commentCount")}",
                fontSize = 13.sp,
                color = LorroliaColors.TextSecondary,
                modifier = Modifier.clickable(onClick = onShowComments).padding(horizontal = 6.dp, vertical = 3.dp),
            )
            Text("👁 ${post.optInt("views")}", fontSize = 12.sp, color = LorroliaColors.TextSecondary)
        }
    }
}

@Composable
private fun ChannelPoll(poll: JSONObject, onVote: (Int) -> Unit) {
    // The set of option indices the viewer chose. It is empty when the poll has no
    // "myOptionIndices".
    val mine = poll.optJSONArray("myOptionIndices")
    val chosen = (0 until (mine?.length() ?: 0)).map { mine!!.optInt(it) }.toSet()
    // The vote total is raised to at least 1, so a poll with no votes divides by 1 and shows 0%.
    // Example: votes 3 and 1 give total 4, and the first option shows 3 * 100 / 4 = 75%.
    val total = poll.optJSONArray("options").objects().sumOf { it.optInt("votes") }.coerceAtLeast(1)
    Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(poll.optString("question"), color = LorroliaColors.TextPrimary, fontWeight = FontWeight.SemiBold)
        poll.optJSONArray("options").objects().forEachIndexed { i, o ->
            val index = if (o.has("index")) o.optInt("index") else i
            val votes = o.optInt("votes")
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, if (index in chosen) LorroliaColors.PrimaryBright else Color.White.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                    .clickable { onVote(index) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Text(o.optString("text"), color = LorroliaColors.TextPrimary, modifier = Modifier.weight(1f))
                // Integer division rounds down. 1 vote of 3 shows 33%, so the shown percentages
                // can add up to less than 100.
                Text("${votes * 100 / total}% · $votes", color = LorroliaColors.TextSecondary, fontSize = 12.sp)
            }
        }
        // The voter count is shown as the server gives it, not derived from the vote sum above.
        Text("Проголосовали: ${poll.optInt("totalVoters")}", color = LorroliaColors.TextSecondary, fontSize = 12.sp)
    }
}

@Composable
private fun ChannelGiveaway(g: JSONObject, onAction: (String) -> Unit) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The fallback title is used only when the "title" key is absent. An empty string is shown
        // as it is.
        Text("🎁 ${g.optString("title", "Розыгрыш")}", color = LorroliaColors.TextPrimary, fontWeight = FontWeight.SemiBold)
        Text(
            "Участников: ${g.optInt("participantCount")} · победителей: ${g.optInt("winnersCount")}",
            color = LorroliaColors.TextSecondary,
            fontSize = 12.sp,
        )
        val winners = g.optJSONArray("winners").objects()
        // Only the "finished" status shows winners. Every other status shows the join and draw
        // controls.
        if (g.optString("status") == "finished") {
            Text(
                "Победители: " + winners.joinToString(", ") { it.optString("name") }.ifBlank { "нет" },
                color = LorroliaColors.TextPrimary,
                fontSize = 13.sp,
            )
            if (g.optBoolean("isWinner")) Text("Вы выиграли!", color = LorroliaColors.PrimaryBright, fontSize = 13.sp)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A viewer who has entered sees a label instead of the button, so "enter" cannot
                // be sent twice from this card.
                if (g.optBoolean("entered")) {
                    Text("Вы участвуете", color = LorroliaColors.PrimaryBright, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
                } else {
                    TextButton(onClick = { onAction("enter") }) { Text("Участвовать", color = LorroliaColors.PrimaryBright) }
                }
                // The draw button appears in every unfinished giveaway. The card does not check
                // the viewer's role before offering it.
                TextButton(onClick = { onAction("draw") }) { Text("Подвести итоги", color = LorroliaColors.TextSecondary) }
            }
        }
    }
}

/** The comments of one post, with the field to add one; the post's count follows the list. */
@Composable
private fun ChannelCommentsDialog(
    post: JSONObject,
    rest: LorroliaRest,
    imageLoader: ImageLoader,
    canModerate: Boolean,
    myUserId: String,
    posts: SnapshotStateList<JSONObject>,
    onOpenAuthor: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val postId = post.optString("id")
    // The list, the field text and the loaded flag are keyed on postId, so opening another post's
    // comments starts fresh. busy is not keyed.
    val comments = remember(postId) { mutableStateListOf<JSONObject>() }
    val text = remember(postId) { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    var loaded by remember(postId) { mutableStateOf(false) }
    // Writes a new count into the feed's copy of the post through replacePost, so the card behind
    // the dialog shows the same number as the dialog.
    val onCountChanged: (Int) -> Unit = { n -> replacePost(posts, postId) { p -> p.put("commentCount", n) } }

    // Loads once per post. loaded becomes true on failure too, so a failed load shows the empty
    // text instead of a spinner that never ends.
    LaunchedEffect(postId) {
        val r = rest.get("channel-posts/${postId.urlPart()}/comments")
        if (r.ok) {
            comments.clear()
            comments.addAll(r.json?.optJSONArray("comments").objects())
        } else {
            toast(context, r.errorMessage)
        }
        loaded = true
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Комментарии") },
        text = {
            Column {
                when {
                    !loaded -> CircularProgressIndicator(color = LorroliaColors.PrimaryBright)
                    comments.isEmpty() -> Text("Пока нет комментариев", color = LorroliaColors.TextSecondary)
                    else -> {
                        // Tapping an author closes this dialog before onOpenAuthor runs, so the
                        // profile is not opened behind a dialog.
                        val content = ChannelCommentItemContent(
                            comments, { c -> OpenCommentAuthor(c) { id -> onDismiss(); onOpenAuthor(id) }.invoke() },
                            imageLoader, canModerate, myUserId, scope, rest, postId, onCountChanged, context, comments,
                        )
                        // The height cap keeps a long thread scrolling inside the dialog, with the
                        // field below it still visible.
                        LazyColumn(Modifier.heightIn(max = 360.dp)) {
                            // Keys come from comment ids, so deleting one comment keeps the rows
                            // after it stable.
                            items(comments.size, key = ItemKeyAt({ (it as JSONObject).optString("id") }, comments)) { i -> content(this, i) }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = { text.value = it.take(1000) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Комментарий") },
                    )
                    IconButton(
                        onClick = {
                            busy.value = true
                            scope.launch { postComment(rest, postId, onCountChanged, comments, context, text, busy) }
                        },
                        enabled = !busy.value && text.value.isNotBlank(),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = LorroliaColors.PrimaryBright)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}

/** Reactions for a post, and for its author or the channel's admins: edit and delete. */
@Composable
private fun ChannelPostActionsDialog(
    post: JSONObject,
    rest: LorroliaRest,
    scope: CoroutineScope,
    posts: SnapshotStateList<JSONObject>,
    myUserId: String,
    canEdit: Boolean,
    onReact: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val postId = post.optString("id")
    // Editing and deleting are open to channel editors and to the post's own author. Everyone else
    // sees only the reactions.
    val mayChange = canEdit || post.str("authorId") == myUserId
    var editing by remember(postId) { mutableStateOf(false) }
    // Starts from the post's text, or empty when the post has none. It is keyed on postId, so
    // another post starts from its own text.
    val editText = remember(postId) { mutableStateOf(post.str("text").orEmpty()) }
    // While editing, only the edit dialog is composed, and the early return skips the reactions
    // dialog.
    if (editing) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Изменить публикацию") },
            text = { OutlinedTextField(editText.value, { editText.value = it.take(4000) }, modifier = Modifier.fillMaxWidth()) },
            confirmButton = {
                TextButton(onClick = {
                    onDismiss()
                    scope.launch { ChannelPostTextSaver(rest, postId, editText, posts, context)() }
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        )
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Реакции") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each emoji closes the dialog first, then reacts through the screen's
                    // callback.
                    QUICK_REACTIONS.forEach { e ->
                        Text(e, fontSize = 24.sp, modifier = Modifier.clickable { onDismiss(); onReact(e) }.padding(4.dp))
                    }
                }
                if (mayChange) {
                    TextButton(onClick = { editing = true }) { Text("Изменить публикацию") }
                    // Delete has no confirmation step. The dialog closes and the request starts in
                    // the screen's scope, for the same reason as the save.
                    TextButton(onClick = {
                        onDismiss()
                        scope.launch { DeletePostAction(rest, post, posts, context)() }
                    }) { Text("Удалить", color = Color(0xFFFF6B6B), fontSize = 13.sp) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}

/**
 * The publisher's composer: text, a photo or video, a poll or a giveaway, published now or at a
 * chosen time (POST channels/<id>/posts). A published post arrives through the channel:post event;
 * when the socket is not connected, it is put on top of the list from the answer.
 */
@Composable
private fun ChannelComposer(
    rest: LorroliaRest,
    uploads: PlaintextUploadRepository,
    channelId: String,
    posts: SnapshotStateList<JSONObject>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    // Upload ids collect across several picks and are sent together with the next publish.
    var uploadIds by remember { mutableStateOf<List<String>>(emptyList()) }
    var poll by remember { mutableStateOf<JSONObject?>(null) }
    var giveaway by remember { mutableStateOf<JSONObject?>(null) }
    var attachOpen by remember { mutableStateOf(false) }
    var pollOpen by remember { mutableStateOf(false) }
    var giveawayOpen by remember { mutableStateOf(false) }
    var scheduleOpen by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // A file of unknown type goes up as a photo, as before.
            val type = context.contentResolver.getType(uri)
            // Only a known type that is neither image nor video is refused. A null type passes.
            if (type != null && !type.startsWith("image/") && !type.startsWith("video/")) {
                toast(context, "Выберите фото или видео")
                return@rememberLauncherForActivityResult
            }
            busy = true
            scope.launch {
                // The type is read again inside the coroutine. Anything not starting with "video/"
                // is uploaded as a photo, including a null type.
                val kind = if (context.contentResolver.getType(uri)?.startsWith("video/") == true) "video" else "photo"
                // A null result from uploadPickedFile adds nothing, and busy is still reset after
                // the attempt.
                uploadPickedFile(context, uploads, uri, kind)?.let { uploadIds = uploadIds + it }
                busy = false
            }
        }
    }

    // Builds one body from the composer's state. "text" is always sent, trimmed, while the upload
    // ids, poll, giveaway and publishAt are added only when set.
    fun publish(publishAt: String?) {
        val body = JSONObject().put("text", text.trim())
        if (uploadIds.isNotEmpty()) body.put("uploadIds", JSONArray(uploadIds))
        poll?.let { body.put("poll", it) }
        giveaway?.let { body.put("giveaway", it) }
        publishAt?.let { body.put("publishAt", it) }
        busy = true
        scope.launch {
            val r = rest.post("channels/${channelId.urlPart()}/posts", body)
            // busy is cleared before the answer is checked, so the composer is usable again after
            // a failure.
            busy = false
            if (r.ok) {
                // Only a successful answer clears the text, attachments, poll and giveaway. A
                // failure keeps them so the user can send again.
                text = ""
                uploadIds = emptyList()
                poll = null
                giveaway = null
                val created = r.json?.optJSONObject("post")
                // The new post is added at the top only if no post with its id is already in the
                // list. This covers the case where the channel:post event delivered it first.
                if (created != null && posts.none { it.optString("id") == created.optString("id") }) posts.add(0, created)
                // A scheduled answer also shows a short notice.
                if (r.json?.optBoolean("scheduled") == true) toast(context, "Пост отложен")
            } else {
                toast(context, r.errorMessage)
            }
        }
    }

    Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
        // Builds the summary line from the attachments that are set. Example: two uploads and a
        // poll give "Вложений: 2 · Опрос".
        val attached = listOfNotNull(
            uploadIds.takeIf { it.isNotEmpty() }?.let { "Вложений: ${it.size}" },
            poll?.let { "Опрос" },
            giveaway?.let { "Розыгрыш" },
        )
        if (attached.isNotEmpty()) {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(attached.joinToString(" · "), color = LorroliaColors.TextSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // Clears the attachments, poll and giveaway together. The typed text is kept.
                IconButton(onClick = { uploadIds = emptyList(); poll = null; giveaway = null }) {
                    Icon(Icons.Filled.Close, contentDescription = "Очистить", tint = LorroliaColors.TextSecondary)
                }
            }
        }
        Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                IconButton(onClick = { attachOpen = true }) {
                    Icon(Icons.Filled.Add, contentDescription = "Добавить", tint = LorroliaColors.TextPrimary)
                }
                DropdownMenu(expanded = attachOpen, onDismissRequest = { attachOpen = false }) {
                    DropdownMenuItem(
                        text = { Text("Фото или видео", color = LorroliaColors.TextPrimary) },
                        leadingIcon = { Image(painterResource(R.drawable.attach_photo), contentDescription = null, modifier = Modifier.size(26.dp)) },
                        onClick = { attachOpen = false; picker.launch("*/*") },
                    )
                    DropdownMenuItem(
                        text = { Text("Опрос", color = LorroliaColors.TextPrimary) },
                        leadingIcon = { Image(painterResource(R.drawable.attach_poll), contentDescription = null, modifier = Modifier.size(26.dp)) },
                        onClick = { attachOpen = false; pollOpen = true },
                    )
                    DropdownMenuItem(
                        text = { Text("Розыгрыш", color = LorroliaColors.TextPrimary) },
                        leadingIcon = { Image(painterResource(R.drawable.attach_giveaway), contentDescription = null, modifier = Modifier.size(26.dp)) },
                        onClick = { attachOpen = false; giveawayOpen = true },
                    )
                }
            }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(4000) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Публикация") },
                maxLines = 5,
            )
            // Both send buttons need a finished upload and at least one of text, an upload, a poll
            // or a giveaway. Whitespace alone does not count as text.
            val ready = !busy && (text.isNotBlank() || uploadIds.isNotEmpty() || poll != null || giveaway != null)
            IconButton(onClick = { scheduleOpen = true }, enabled = ready) {
                Icon(Icons.Filled.Schedule, contentDescription = "Отложить пост", tint = LorroliaColors.TextSecondary)
            }
            IconButton(onClick = { publish(null) }, enabled = ready) {
                if (busy) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = LorroliaColors.PrimaryBright, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Опубликовать", tint = LorroliaColors.PrimaryBright)
                }
            }
        }
    }

    if (scheduleOpen) {
        // Remembered inside the if, so the dialog starts at "1" each time it opens. Only digits
        // are kept, up to 4, which allows at most 9999 hours.
        var hours by remember { mutableStateOf("1") }
        AlertDialog(
            onDismissRequest = { scheduleOpen = false },
            title = { Text("Отложить пост") },
            text = {
                OutlinedTextField(
                    hours,
                    { hours = it.filter(Char::isDigit).take(4) },
                    label = { Text("Через, часов") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    scheduleOpen = false
                    val h = hours.toLongOrNull()?.coerceAtLeast(1) ?: 1
                    publish(Instant.now().plusSeconds(h * 3600).toString())
                }) { Text("Опубликовать") }
            },
            dismissButton = { TextButton(onClick = { scheduleOpen = false }) { Text("Отмена") } },
        )
    }

    if (pollOpen) {
        var question by remember { mutableStateOf("") }
        // The form starts with two empty options, and more can be added up to 10.
        val options = remember { mutableStateListOf("", "") }
        AlertDialog(
            onDismissRequest = { pollOpen = false },
            title = { Text("Опрос") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(question, { question = it.take(200) }, label = { Text("Вопрос") })
                    options.forEachIndexed { i, o ->
                        OutlinedTextField(o, { options[i] = it.take(100) }, label = { Text("Вариант ${i + 1}") }, singleLine = true)
                    }
                    if (options.size < 10) TextButton(onClick = { options.add("") }) { Text("Добавить вариант") }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pollOpen = false
                        poll = JSONObject().put("question", question.trim())
                            .put("options", JSONArray(options.map { it.trim() }.filter { it.isNotEmpty() }))
                    },
                    enabled = question.isNotBlank() && options.count { it.isNotBlank() } >= 2,
                ) { Text("Опубликовать") }
            },
            dismissButton = { TextButton(onClick = { pollOpen = false }) { Text("Отмена") } },
        )
    }

    if (giveawayOpen) {
        var prize by remember { mutableStateOf("") }
        // Defaults are 24 hours and 1 winner. Both fields keep digits only, up to 4 and 3 of them.
        var hours by remember { mutableStateOf("24") }
        var winners by remember { mutableStateOf("1") }
        AlertDialog(
            onDismissRequest = { giveawayOpen = false },
            title = { Text("Розыгрыш") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(prize, { prize = it.take(200) }, label = { Text("Условия и приз") })
                    OutlinedTextField(
                        hours, { hours = it.filter(Char::isDigit).take(4) }, label = { Text("Завершить через, часов") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    OutlinedTextField(
                        winners, { winners = it.filter(Char::isDigit).take(3) }, label = { Text("Победителей") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        giveawayOpen = false
                        val h = hours.toLongOrNull()?.coerceAtLeast(1) ?: 24
                        giveaway = JSONObject().put("title", prize.trim())
                            .put("winnersCount", winners.toIntOrNull()?.coerceAtLeast(1) ?: 1)
                            .put("endsAt", Instant.now().plusSeconds(h * 3600).toString())
                    },
                    enabled = prize.isNotBlank(),
                ) { Text("Опубликовать") }
            },
            dismissButton = { TextButton(onClick = { giveawayOpen = false }) { Text("Отмена") } },
        )
    }
}
