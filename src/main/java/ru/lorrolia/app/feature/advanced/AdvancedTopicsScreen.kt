/*
 * Draws the topic list of an advanced group from an AdvancedTopicsUiState owned by the caller; the
 * screen never changes that state itself and only reports user actions through the callbacks.
 * Loading shows a spinner, Error a message with join, retry and back buttons, and Ready a search
 * field over a lazy list of topic rows. Per-topic actions run through three screen-local holders:
 * a topic placed in the menu holder opens the action menu, picking an action moves it to the
 * rename or delete dialog, and only those dialogs call back. The create dialog instead keeps its
 * title and voice flag in the caller's state, with only the chosen icon held locally until
 * confirm.
 */
package ru.lorrolia.app.feature.advanced

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.ui.components.LorroliaPicture
import ru.lorrolia.app.core.ui.components.LorroliaPictures
import ru.lorrolia.app.data.groupchat.GroupChatTopicUi
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar

/**
 * The topic list of an advanced group: text and voice topics with their live voice counts, a
 * search field, joining, and for those who manage topics: create (text or voice, with an icon),
 * rename and delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdvancedTopicsScreen(
    state: AdvancedTopicsUiState,
    imageLoader: ImageLoader,
    myUserId: String,
    onBack: () -> Unit,
    onJoin: () -> Unit,
    onRetry: () -> Unit,
    onQueryChange: (String) -> Unit,
    onConsumeSnack: () -> Unit,
    onOpenCreateDialog: () -> Unit,
    onDismissCreateDialog: () -> Unit,
    onCreateTitleChange: (String) -> Unit,
    onCreateVoiceChange: (Boolean) -> Unit,
    onConfirmCreateTopic: (String?) -> Unit,
    onRenameTopic: (GroupChatTopicUi, String, String?) -> Unit,
    onDeleteTopic: (GroupChatTopicUi) -> Unit,
    onOpenTopic: (GroupChatTopicUi) -> Unit,
    onOpenVoiceTopic: (GroupChatTopicUi) -> Unit,
    onOpenInfo: () -> Unit,
) {
    // Remembered so the host and its snackbar queue survive recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // Each of these three holds the topic its dialog is open for, with null meaning closed; plain
    // remember means they are lost when the composition is recreated.
    val topicMenuState = remember { mutableStateOf<GroupChatTopicUi?>(null) }
    val renameState = remember { mutableStateOf<GroupChatTopicUi?>(null) }
    val deleteState = remember { mutableStateOf<GroupChatTopicUi?>(null) }
    // Every state variant carries title and avatarKey, so the top bar can show the group while
    // loading or after an error too.
    val (title, avatarKey) = when (state) {
        is AdvancedTopicsUiState.Loading -> state.title to state.avatarKey
        is AdvancedTopicsUiState.Error -> state.title to state.avatarKey
        is AdvancedTopicsUiState.Ready -> state.title to state.avatarKey
    }
    // Only Ready carries a snack message; Loading and Error give null, which shows nothing.
    val snack = (state as? AdvancedTopicsUiState.Ready)?.snackMessage
    // Keyed on the message text: a new text restarts the effect, and a change while one is showing
    // cancels it before onConsumeSnack runs for the old one.
    LaunchedEffect(snack) {
        if (snack != null) {
            snackbarHostState.showSnackbar(snack)
            // Runs only after showSnackbar returns, i.e. once the snackbar is dismissed or times
            // out, so the message stays in state until it has been shown.
            onConsumeSnack()
        }
    }
    Scaffold(
        containerColor = LorroliaColors.Background,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(containerColor = LorroliaColors.BackgroundMid),
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Назад",
                            tint = LorroliaColors.TextPrimary,
                        )
                    }
                },
                title = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.clickable(onClick = onOpenInfo),
                    ) {
                        // Shown with the group kind; the whole title row, like the info icon,
                        // opens the group info.
                        LorroliaDialogAvatar(
                            kind = DialogKind.Group,
                            avatarKey = avatarKey,
                            imageLoader = imageLoader,
                            size = 36.dp,
                        )
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(
                                text = title,
                                color = LorroliaColors.TextPrimary,
                                fontSize = 17.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            (state as? AdvancedTopicsUiState.Ready)?.subtitle?.let { subtitle ->
                                Text(text = subtitle, color = LorroliaColors.TextSecondary, fontSize = 12.sp, maxLines = 1)
                            }
                        }
                    }
                },
                actions = {
                    IconButton(onClick = onOpenInfo) {
                        Icon(Icons.Filled.Info, contentDescription = "Информация", tint = LorroliaColors.TextSecondary)
                    }
                },
            )
        },
        floatingActionButton = {
            if (state is AdvancedTopicsUiState.Ready && state.canCreateTopic) {
                // Shown only in Ready with canCreateTopic; the tap just asks the caller to open,
                // and the dialog appears once state.createDialogOpen turns true.
                FloatingActionButton(onClick = onOpenCreateDialog) {
                    Icon(
                        imageVector = Icons.Filled.Add,
                        contentDescription = "Создать тему",
                    )
                }
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The Box holds exactly one branch at a time; the dialogs below are drawn outside the
            // Scaffold.
            when (state) {
                is AdvancedTopicsUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                is AdvancedTopicsUiState.Error -> Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(text = state.message, color = LorroliaColors.TextPrimary)
                    // The join and retry buttons each appear only when their flag is set; back is
                    // always offered so the user is never stuck on the error.
                    if (state.canJoin) {
                        Button(onClick = onJoin) { Text("Вступить") }
                    }
                    if (state.canRetry) {
                        Button(onClick = onRetry) { Text("Повторить") }
                    }
                    TextButton(onClick = onBack) { Text("Назад") }
                }
                is AdvancedTopicsUiState.Ready -> Column(Modifier.fillMaxSize()) {
                    // The query lives in state: each keystroke goes to onQueryChange and the field
                    // shows whatever the caller stores back; the list below shows state.topics as
                    // given, with no filtering here.
                    OutlinedTextField(
                        value = state.query,
                        onValueChange = onQueryChange,
                        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                        placeholder = { Text("Поиск по темам") },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                    // Widened to List<Any?> for the shared lookup helpers; the key lambda casts
                    // each element back to GroupChatTopicUi, so every element must be one.
                    val items: List<Any?> = state.topics
                    val itemContent = AdvancedTopicsItemContent(
                        items = items,
                        imageLoader = imageLoader,
                        onVoiceTopicTap = onOpenVoiceTopic,
                        onOpenTextTopic = onOpenTopic,
                        state = state,
                        topicMenuState = topicMenuState,
                    )
                    // Keys come from topic ids, so a row keeps its item state when topics move;
                    // Compose's LazyColumn requires those keys to be unique within the list.
                    LazyColumn(Modifier.fillMaxSize()) {
                        items(
                            count = items.size,
                            key = AdvancedTopicsKeyLookup({ (it as GroupChatTopicUi).id }, items),
                            contentType = AdvancedTopicsContentTypeLookup(AdvancedTopicsDefaultKey, items),
                        ) { index -> itemContent(this, index) }
                    }
                }
            }
        }
    }

    // Shown for as long as the caller keeps createDialogOpen true; dismissing only calls back and
    // does not close it locally.
    if (state is AdvancedTopicsUiState.Ready && state.createDialogOpen) {
        CreateTopicDialog(
            state = state,
            onDismiss = onDismissCreateDialog,
            onTitleChange = onCreateTitleChange,
            onVoiceChange = onCreateVoiceChange,
            onConfirm = onConfirmCreateTopic,
        )
    }
    // The menu maps confirm to rename and dismiss to delete; each clears the menu holder before
    // filling the next one, so only one of these dialogs shows at a time.
    topicMenuState.value?.let { topic ->
        AlertDialog(
            onDismissRequest = { topicMenuState.value = null },
            title = { Text(topic.title) },
            confirmButton = {
                TextButton(onClick = {
                    topicMenuState.value = null
                    renameState.value = topic
                }) { Text("Изменить") }
            },
            dismissButton = {
                TextButton(onClick = {
                    topicMenuState.value = null
                    deleteState.value = topic
                }) { Text("Удалить") }
            },
        )
    }
    // The holder is cleared before onRenameTopic, so the dialog closes whether or not the caller's
    // rename later succeeds.
    renameState.value?.let { topic ->
        RenameTopicDialog(
            topic = topic,
            onDismiss = { renameState.value = null },
            onSave = { newTitle, emoji ->
                renameState.value = null
                onRenameTopic(topic, newTitle, emoji)
            },
        )
    }
    // Deletion asks for confirmation; only the confirm button reaches onDeleteTopic, and cancel or
    // an outside tap just closes.
    deleteState.value?.let { topic ->
        AlertDialog(
            onDismissRequest = { deleteState.value = null },
            title = { Text("Удалить тему «${topic.title}»?") },
            confirmButton = {
                TextButton(onClick = {
                    deleteState.value = null
                    onDeleteTopic(topic)
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { deleteState.value = null }) { Text("Отмена") }
            },
        )
    }
}

/** One topic: its icon, title, last message or live voice count, unread badge and menu. */
@Composable
internal fun AdvancedTopicRow(
    topic: GroupChatTopicUi,
    imageLoader: ImageLoader,
    onClick: () -> Unit,
    onMenuClick: (() -> Unit)?,
) {
    // The whole row is the tap target and is at least 64dp high; the menu button at its end takes
    // its own taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null picture for the topic's iconEmoji (no icon or an unknown one) falls back to a
        // speaker glyph for voice topics and "#" for text ones.
        val iconRes = LorroliaPictures.topic(topic.iconEmoji)
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (iconRes != null) {
                LorroliaPicture(iconRes, 32.dp)
            } else {
                Text(text = if (topic.isVoice) "🔊" else "#", color = LorroliaColors.TextSecondary, fontSize = 20.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = topic.title,
                color = LorroliaColors.TextPrimary,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // For a voice topic with 3 members and limit 10 this gives "В канале: 3 из 10"; a
            // limit of 0 drops the suffix, and 0 members gives "Голосовой канал".
            val subtitle = if (topic.isVoice) {
                val limit = if (topic.voiceUserLimit > 0) " из ${topic.voiceUserLimit}" else ""
                if (topic.voiceMemberCount > 0) "В канале: ${topic.voiceMemberCount}$limit" else "Голосовой канал"
            } else {
                // A text topic shows its last preview; with none, the empty string hides the line
                // below.
                topic.lastPreview.orEmpty()
            }
            if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle,
                    color = LorroliaColors.TextSecondary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Only voice topics with members show avatars, and at most the first six of them.
            if (topic.isVoice && topic.voiceMembers.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 4.dp)) {
                    topic.voiceMembers.take(6).forEach { member ->
                        LorroliaDialogAvatar(
                            kind = DialogKind.Direct,
                            avatarKey = member.avatarKey,
                            imageLoader = imageLoader,
                            size = 20.dp,
                        )
                    }
                }
            }
        }
        // The badge appears only for a positive unread count.
        if (topic.unreadCount > 0) {
            Text(
                text = topic.unreadCount.toString(),
                color = LorroliaColors.OnPrimary,
                fontSize = 12.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .padding(horizontal = 6.dp),
            )
        }
        // Rows get a menu button only when the caller passes a handler; with null the row offers
        // just the tap.
        if (onMenuClick != null) {
            IconButton(onClick = onMenuClick) {
                Icon(Icons.Filled.MoreVert, contentDescription = "Действия с темой", tint = LorroliaColors.TextSecondary)
            }
        }
    }
}

/**
 * Creates a topic: title and voice flag are read from and written through the caller's state,
 * while the icon stays in this dialog until OK passes it to onConfirm, or null when none is
 * picked. OK is disabled while state.createBusy is set, so a second create cannot start during one
 * in flight.
 */
@Composable
private fun CreateTopicDialog(
    state: AdvancedTopicsUiState.Ready,
    onDismiss: () -> Unit,
    onTitleChange: (String) -> Unit,
    onVoiceChange: (Boolean) -> Unit,
    onConfirm: (String?) -> Unit,
) {
    // Remembered without a key, so closing and reopening the dialog starts again with no icon.
    val icon = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Создать тему") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = state.createTitleDraft,
                    onValueChange = onTitleChange,
                    label = { Text("Название") },
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Голосовая комната", color = LorroliaColors.TextPrimary, modifier = Modifier.weight(1f))
                    Switch(checked = state.createVoice, onCheckedChange = onVoiceChange)
                }
                // The grid writes straight into icon, so picking or clearing needs no callback.
                TopicIconGrid(icon)
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(icon.value) }, enabled = !state.createBusy) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
    )
}

/**
 * Renames a topic: unlike the create dialog, title and icon drafts live here, seeded from the
 * topic, and reach the caller only through onSave.
 */
@Composable
private fun RenameTopicDialog(
    topic: GroupChatTopicUi,
    onDismiss: () -> Unit,
    onSave: (String, String?) -> Unit,
) {
    // Keyed on topic.id so that opening the dialog for another topic reseeds both drafts instead
    // of keeping the previous topic's edits.
    val title = remember(topic.id) { mutableStateOf(topic.title) }
    val icon = remember(topic.id) { mutableStateOf(topic.iconEmoji) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Изменить тему") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Input is cut to 120 characters as it is typed; surrounding spaces are trimmed
                // only at save.
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it.take(120) },
                    label = { Text("Название") },
                    singleLine = true,
                )
                // Starts from the topic's current icon, so saving without touching the grid keeps
                // it.
                TopicIconGrid(icon)
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(title.value.trim(), icon.value) }) { Text("Сохранить") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
    )
}

/** The topic icon picker; a tap on the chosen icon clears the choice. */
@Composable
private fun TopicIconGrid(selected: MutableState<String?>) {
    // Read as List<Any?> for the shared lookups; each choice is expected to be a Pair, whose first
    // element serves as the row key.
    val items: List<Any?> = LorroliaPictures.topicChoices
    // The selected key is resolved to its picture, giving null when nothing is chosen; this
    // resolved value, not the raw key, is what the item content receives.
    val current = selected.value?.let { LorroliaPictures.topic(it) }
    val itemContent = TopicIconItemContent(
        items = LorroliaPictures.topicChoices,
        current = current,
        onSelect = { selected.value = it },
    )
    // Adaptive cells of at least 44dp fill the width; the height cap of 180dp makes the grid
    // scroll inside the dialog.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(44.dp),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 180.dp),
    ) {
        // The key is the pair's first element, so every choice must be a Pair with a non-null,
        // unique first value, or the cast or the grid's key check fails.
        items(
            count = items.size,
            key = TopicIconKeyLookup({ (it as Pair<*, *>).first as Any }, items),
            contentType = TopicIconContentTypeLookup(TopicIconDefaultKey, items),
        ) { index -> itemContent(this, index) }
    }
}
