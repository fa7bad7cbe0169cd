/*
 * Shows the account settings screen. It fetches the user with GET me, keeps the result as a
 * JSONObject and switches between a home list and three sub-pages held in a local page state. Most
 * edits go through helpers that are handed the shared reload counter; bumping that counter re-keys
 * the LaunchedEffect and refetches me, so every page redraws from the new user object. The dialogs
 * for the profile text, the password, the sessions and account deletion each take their own
 * rememberCoroutineScope, so closing one cancels whatever it launched. Back, whether from the
 * system or the toolbar arrow, first returns to the home list and only closes the screen from
 * there.
 */
package ru.lorrolia.app.feature.settings

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.data.uploads.PlaintextUploadRepository
import ru.lorrolia.app.feature.chat.ChatBackgrounds
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar
import ru.lorrolia.app.feature.people.FramedAvatar
import ru.lorrolia.app.feature.people.NameBadges
import ru.lorrolia.app.feature.people.ProfileLook

/** Sub-pages of the settings screen; system back returns to [Home]. */
private enum class SettingsPage { Home, Look, NameBadge, ChatBackground }

/** Social links edited under "Изменить профиль": platform id and its label. */
private val SocialPlatforms = listOf("youtube" to "YouTube", "twitch" to "Twitch", "discord" to "Discord")

/**
 * Settings: the profile (photo, nickname, about, cover, frame, name badge), the chat background,
 * security (password, sessions, account deletion) and the links to the own profile, history
 * transfer, the Sparks shop and log out.
 */
@Composable
fun SettingsScreen(
    rest: LorroliaRest,
    plaintextUploads: PlaintextUploadRepository,
    imageLoader: ImageLoader,
    onClose: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenHistoryTransfer: () -> Unit,
    onOpenSparksShop: () -> Unit,
    onLoggedOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The application context is cast to LorroliaApplication. The cast throws ClassCastException
    // if the process runs under a different Application class. app is only used for the avatar
    // upload.
    val app = context.applicationContext as LorroliaApplication
    val scope = rememberCoroutineScope()
    // reload is a counter, not data: any holder can write reload.intValue++ to make the effect
    // below fetch me again. It is passed as a state object to the pages, dialogs and save helpers
    // so that they can do this.
    val reload = remember { mutableIntStateOf(0) }
    // user stays null until the first successful fetch. A later failed fetch sets loadError but
    // keeps the last user, so the error text only appears while nothing has loaded yet.
    var user by remember { mutableStateOf<JSONObject?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var page by remember { mutableStateOf(SettingsPage.Home) }
    // Kept as a state object so it can be handed to uploadAvatar together with reload.
    // SettingsHome only receives its current Boolean.
    val avatarBusy = remember { mutableStateOf(false) }

    // Keyed on the counter, so it runs once on entry and again after each increment; a fetch still
    // in flight is cancelled when the key changes. Success needs both result.ok and a user object
    // in the JSON. If either is missing, the error branch stores result.errorMessage.
    LaunchedEffect(reload.intValue) {
        val result = rest.get("me")
        val loaded = result.json?.optJSONObject("user")
        if (result.ok && loaded != null) {
            user = loaded
            // ChatBackgrounds.sync is handed each freshly loaded user, before loadError is
            // cleared.
            ChatBackgrounds.sync(context, loaded)
            loadError = null
        } else {
            loadError = result.errorMessage
        }
    }
    // Called in the composition body, so it runs on every recomposition of this screen, not only
    // once.
    ChatBackgrounds.ensureLoaded(context)

    // Same rule as the toolbar arrow below: on a sub-page, back returns to Home, and only on Home
    // does it call onClose. The two places must stay in step when pages are added.
    BackHandler {
        if (page != SettingsPage.Home) page = SettingsPage.Home else onClose()
    }

    // GetContent returns null when the picker is cancelled, and then nothing changes. avatarBusy
    // is raised before the coroutine starts, so the change-photo button is disabled from the next
    // frame and a second pick cannot start while the first upload runs.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            avatarBusy.value = true
            // Launched in this screen's scope, so switching sub-pages does not cancel the upload,
            // but leaving the settings screen does.
            scope.launch { uploadAvatar(app, rest, plaintextUploads, uri, avatarBusy, reload) }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LorroliaColors.Background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("settings_screen"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
            IconButton(
                onClick = { if (page != SettingsPage.Home) page = SettingsPage.Home else onClose() },
                modifier = Modifier.testTag("settings_back"),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = LorroliaColors.TextPrimary)
            }
            Text(
                text = when (page) {
                    SettingsPage.Home -> "Настройки"
                    SettingsPage.Look -> "Оформление профиля"
                    SettingsPage.NameBadge -> "Значок имени"
                    SettingsPage.ChatBackground -> "Фон чатов"
                },
                color = LorroliaColors.TextPrimary,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // Copied into a local val because user is a delegated state property and cannot be
        // smart-cast. The local keeps the non-null cast for the rest of the Column.
        val current = user
        if (current == null) {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val error = loadError
                // A null loadError together with a null user means the first fetch is still
                // running, so a spinner is shown. Повторить bumps reload, which re-runs the
                // effect.
                if (error == null) {
                    CircularProgressIndicator(color = LorroliaColors.PrimaryBright)
                } else {
                    Text(error, color = LorroliaColors.TextPrimary)
                    TextButton(onClick = { reload.intValue++ }) { Text("Повторить", color = LorroliaColors.PrimaryBright) }
                }
            }
            // Leaves the Column lambda early, so no page is composed until a user exists.
            return@Column
        }
        // Every page receives the same current snapshot. After a refetch succeeds, they recompose
        // with the new object.
        when (page) {
            SettingsPage.Home -> SettingsHome(
                user = current,
                rest = rest,
                imageLoader = imageLoader,
                avatarBusy = avatarBusy.value,
                reload = reload,
                onPickAvatar = { pickAvatar.launch("image/*") },
                onOpenPage = { page = it },
                onOpenPrivacy = onOpenPrivacy,
                onOpenHistoryTransfer = onOpenHistoryTransfer,
                onOpenSparksShop = onOpenSparksShop,
                onLoggedOut = onLoggedOut,
            )
            SettingsPage.Look -> ProfileLookPage(current, rest, imageLoader, reload)
            SettingsPage.NameBadge -> NameBadgePage(current, rest, reload)
            // This page receives no reload counter; its save path is handed the previous
            // ChatBackgrounds selection instead.
            SettingsPage.ChatBackground -> ChatBackgroundPage(current, rest)
        }
    }
}

/**
 * Home list: a header with the framed avatar and the name, the photo and nickname controls, then
 * one SettingsRow per action. The dialogs are declared after the Column, and each is composed only
 * while its own flag is true.
 */
@Composable
private fun SettingsHome(
    user: JSONObject,
    rest: LorroliaRest,
    imageLoader: ImageLoader,
    avatarBusy: Boolean,
    reload: androidx.compose.runtime.MutableIntState,
    onPickAvatar: () -> Unit,
    onOpenPage: (SettingsPage) -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenHistoryTransfer: () -> Unit,
    onOpenSparksShop: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A missing userInternalId becomes an empty string. It is still used as the last name fallback
    // and passed to NameBadges.Show.
    val userId = user.str("userInternalId").orEmpty()
    val avatarKey = user.str("profileAvatarKey")
    // Keyed on user, and each successful fetch yields a new JSONObject instance. That resets the
    // field to the stored nickname and discards unsaved typing. For example, with "abc" typed but
    // not saved, a refetch puts the stored nick back.
    var nickname by remember(user) { mutableStateOf(user.str("nickname").orEmpty()) }
    var aboutOpen by remember { mutableStateOf(false) }
    // passwordOpen is passed as a state object so that PasswordDialog, and the save it launches,
    // can close the dialog themselves. The other flags are closed through onDismiss lambdas.
    val passwordOpen = remember { mutableStateOf(false) }
    var sessionsOpen by remember { mutableStateOf(false) }
    var deleteOpen by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FramedAvatar(frame = user.str("profileAvatarFrame"), size = 72.dp) {
                LorroliaDialogAvatar(
                    kind = DialogKind.Direct,
                    avatarKey = avatarKey,
                    imageLoader = imageLoader,
                    size = 72.dp,
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back from nickname to displayId to userId. With no nickname and
                    // displayId "42", the title reads 42. With neither, it shows the internal id,
                    // which may be empty.
                    Text(
                        text = user.str("nickname") ?: user.str("displayId") ?: userId,
                        color = LorroliaColors.TextPrimary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.width(4.dp))
                    NameBadges.Show(userId)
                }
                // The ID line is left out entirely when displayId is absent.
                user.str("displayId")?.let {
                    Text("ID $it", color = LorroliaColors.TextSecondary, fontSize = 13.sp)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Disabled while avatarBusy is true. During that time the spinner replaces the remove
            // button, so a removal cannot start while an upload runs.
            TextButton(
                onClick = onPickAvatar,
                enabled = !avatarBusy,
                modifier = Modifier.testTag("settings_change_photo"),
            ) { Text("Сменить фото профиля") }
            if (avatarBusy) CircularProgressIndicator(color = LorroliaColors.PrimaryBright, modifier = Modifier.padding(4.dp))
            if (avatarKey != null && !avatarBusy) {
                TextButton(
                    onClick = {
                        scope.launch {
                            // JSONObject.NULL is used because org.json's put with a plain null
                            // removes the key, which would send {}. NULL is serialized as a JSON
                            // null for profileAvatarKey.
                            applyProfileChange(rest, JSONObject().put("profileAvatarKey", JSONObject.NULL), "Фото профиля удалено", context, reload)
                        }
                    },
                    modifier = Modifier.testTag("settings_remove_photo"),
                ) { Text("Убрать аватар", color = LorroliaColors.TextSecondary, fontSize = 13.sp) }
            }
        }
        OutlinedTextField(
            value = nickname,
            onValueChange = { nickname = it },
            label = { Text("Ник") },
            prefix = { Text("@", color = LorroliaColors.TextSecondary) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("settings_nickname"),
        )
        TextButton(
            onClick = {
                scope.launch {
                    // The nickname is trimmed before sending, so "  neo " is saved as "neo".
                    // Nothing here rejects an empty result; it is sent as an empty string.
                    applyProfileChange(rest, JSONObject().put("nickname", nickname.trim()), "Ник сохранён", context, reload)
                }
            },
            modifier = Modifier.testTag("settings_save_nickname"),
        ) { Text("Сохранить ник") }

        Spacer(Modifier.height(8.dp))
        // Four rows open a dialog or a sub-page here. The privacy, history transfer, shop and
        // log-out rows only forward the callbacks given to SettingsScreen.
        SettingsRow("Изменить профиль", "settings_edit_profile") { aboutOpen = true }
        SettingsRow("Обложка и рамка аватара", "settings_look") { onOpenPage(SettingsPage.Look) }
        SettingsRow("Значок имени", "settings_name_badge") { onOpenPage(SettingsPage.NameBadge) }
        SettingsRow("Фон чатов", "settings_chat_background") { onOpenPage(SettingsPage.ChatBackground) }
        SettingsRow("Ваш профиль", "settings_privacy", onClick = onOpenPrivacy)
        SettingsRow("Перенос истории", "settings_history_transfer", onClick = onOpenHistoryTransfer)
        SettingsRow("Магазин искр", "settings_sparks_shop", onClick = onOpenSparksShop)
        SettingsRow("Смена пароля", "settings_change_password") { passwordOpen.value = true }
        SettingsRow("Устройства и сеансы", "settings_sessions") { sessionsOpen = true }
        SettingsRow("Удалить аккаунт", "settings_delete_account", danger = true) { deleteOpen = true }
        // Log out calls onLoggedOut directly, with no confirmation step.
        SettingsRow("Выйти", "settings_logout", danger = true, onClick = onLoggedOut)
    }

    if (aboutOpen) AboutDialog(user, rest, reload, onDismiss = { aboutOpen = false })
    if (passwordOpen.value) PasswordDialog(user, rest, passwordOpen)
    if (sessionsOpen) SessionsDialog(rest, onDismiss = { sessionsOpen = false })
    if (deleteOpen) DeleteAccountDialog(rest, onLoggedOut, onDismiss = { deleteOpen = false })
}

@Composable
private fun SettingsRow(text: String, testTag: String, danger: Boolean = false, onClick: () -> Unit) {
    // Modifier order matters here. The outer 3 dp padding lies outside the background and the
    // click area, which leaves gaps between tiles. The 14 dp padding lies inside clickable, so the
    // whole tile, margin included, responds to taps.
    Text(
        text = text,
        color = if (danger) Color(0xFFFF6B6B) else LorroliaColors.TextPrimary,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .background(LorroliaColors.Glass, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp)
            .testTag(testTag),
    )
}

/** "О себе" and the social links, saved with `PATCH me`. */
@Composable
private fun AboutDialog(
    user: JSONObject,
    rest: LorroliaRest,
    reload: androidx.compose.runtime.MutableIntState,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The initial values come from user when the dialog enters composition. The dialog leaves
    // composition when it closes, so each opening starts from the latest loaded user.
    var about by remember { mutableStateOf(user.str("profileBio").orEmpty()) }
    // Holds one MutableState per SocialPlatforms entry, in the same order, so links[i] always
    // pairs with SocialPlatforms[i]. Each starts with the url of the first stored link whose
    // platform matches, or empty if none does. Stored links for other platforms are not shown and
    // are not part of the array built on save.
    val links = remember {
        val existing = user.optJSONArray("socialLinks").objects()
        SocialPlatforms.map { (platform, _) ->
            mutableStateOf(existing.firstOrNull { it.str("platform") == platform }?.str("url").orEmpty())
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Изменить профиль") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = about,
                    onValueChange = { about = it },
                    label = { Text("О себе") },
                    modifier = Modifier.fillMaxWidth().testTag("settings_about"),
                )
                SocialPlatforms.forEachIndexed { index, (_, label) ->
                    OutlinedTextField(
                        value = links[index].value,
                        onValueChange = { links[index].value = it },
                        label = { Text(label) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val socialLinks = JSONArray()
                    SocialPlatforms.forEachIndexed { index, (platform, label) ->
                        val url = links[index].value.trim()
                        // Blank fields are skipped, so a cleared field leaves that platform out of
                        // the array sent. The label is taken from SocialPlatforms, not from the
                        // stored link. For example, with only a Twitch url filled in, the array is
                        // [{platform:twitch,label:Twitch,url:…}].
                        if (url.isNotEmpty()) {
                            socialLinks.put(JSONObject().put("platform", platform).put("label", label).put("url", url))
                        }
                    }
                    val body = JSONObject().put("profileBio", about.trim()).put("socialLinks", socialLinks)
                    // Dismissed after the save: closing first would cancel this dialog's scope and the save with it.
                    scope.launch {
                        applyProfileChange(rest, body, "Профиль сохранён", context, reload)
                        onDismiss()
                    }
                },
                modifier = Modifier.testTag("settings_about_save"),
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Password change; an account with an e-mail confirms it with the code from the letter. */
@Composable
private fun PasswordDialog(
    user: JSONObject,
    rest: LorroliaRest,
    passwordOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    // challenge marks the step. While it is null the dialog asks for both passwords; once it is
    // set, those fields lock and the e-mail code field appears. Nothing in this dialog assigns it;
    // it is only handed to saveNewPassword.
    val challenge = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf("") }
    // The confirm button sets busy and clears the old message before launching, and it stays
    // disabled while busy is true. Nothing in this dialog sets busy back to false; the state is
    // handed to saveNewPassword.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Dismissing closes the dialog even during a save. Leaving composition cancels this dialog's
    // scope and the save running in it.
    AlertDialog(
        onDismissRequest = { passwordOpen.value = false },
        title = { Text("Смена пароля") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = currentPassword.value,
                    onValueChange = { currentPassword.value = it },
                    label = { Text("Текущий пароль") },
                    singleLine = true,
                    enabled = challenge.value == null,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth().testTag("settings_current_password"),
                )
                OutlinedTextField(
                    value = newPassword.value,
                    onValueChange = { newPassword.value = it },
                    label = { Text("Новый пароль") },
                    singleLine = true,
                    enabled = challenge.value == null,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth().testTag("settings_new_password"),
                )
                if (challenge.value != null) {
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it },
                        label = { Text("Код из письма") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("settings_password_code"),
                    )
                }
                message.value?.let { Text(it, color = LorroliaColors.Error, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy.value = true
                    message.value = null
                    scope.launch {
                        saveNewPassword(
                            user, rest, currentPassword, newPassword, challenge, code, busy,
                            passwordOpen, context, message,
                        )
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.testTag("settings_password_save"),
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = { passwordOpen.value = false }) { Text("Отмена") } },
    )
}

/** The account's sessions: end one, or all but this one. */
@Composable
private fun SessionsDialog(rest: LorroliaRest, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // tick plays the same role as reload. revokeSession and revokeOtherSessions are handed it, and
    // any increment re-runs the effect and refetches the list.
    val tick = remember { mutableIntStateOf(0) }
    // Starts empty, so no rows are shown until the first fetch returns.
    var sessions by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    LaunchedEffect(tick.intValue) {
        // result.ok is not checked here: whatever objects() makes of the sessions array, or of its
        // absence, replaces the list.
        sessions = rest.get("me/sessions").json?.optJSONArray("sessions").objects()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Устройства и сеансы") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                sessions.forEach { session ->
                    val id = session.str("id").orEmpty()
                    // optBoolean returns false when the flag is missing, so such a session is
                    // treated as another device.
                    val isCurrent = session.optBoolean("current")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = session.str("userAgent") ?: "Устройство",
                                color = LorroliaColors.TextPrimary,
                                fontSize = 14.sp,
                                maxLines = 1,
                            )
                            // The current session reads "Этот сеанс". Other sessions show
                            // lastActiveAt, or createdAt when that is absent, or an empty line.
                            Text(
                                text = if (isCurrent) "Этот сеанс" else session.str("lastActiveAt") ?: session.str("createdAt").orEmpty(),
                                color = LorroliaColors.TextSecondary,
                                fontSize = 12.sp,
                            )
                        }
                        // The current session gets no end button. Neither does a session with no
                        // id, since revoking needs the id.
                        if (!isCurrent && id.isNotEmpty()) {
                            TextButton(onClick = { scope.launch { revokeSession(rest, id, tick) } }) {
                                Text("Завершить", color = Color(0xFFFF6B6B), fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { revokeOtherSessions(rest, context, tick) } }) {
                Text("Завершить все другие")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}

@Composable
private fun DeleteAccountDialog(rest: LorroliaRest, onAccountDeleted: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The typed text is handed to deleteAccount as the state object. This dialog only uses it to
    // enable the button.
    val confirm = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Удалить аккаунт") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Аккаунт и его данные будут удалены без возможности восстановления. Введите «УДАЛИТЬ», чтобы подтвердить.",
                    color = LorroliaColors.TextSecondary,
                    fontSize = 13.sp,
                )
                OutlinedTextField(
                    value = confirm.value,
                    onValueChange = { confirm.value = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("settings_delete_confirm"),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { scope.launch { deleteAccount(rest, onAccountDeleted, confirm, context) } },
                enabled = confirm.value.isNotBlank(),
                modifier = Modifier.testTag("settings_delete_forever"),
            ) { Text("Удалить навсегда", color = Color(0xFFFF6B6B)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Cover and avatar frame, saved with `PATCH me`. */
@Composable
private fun ProfileLookPage(
    user: JSONObject,
    rest: LorroliaRest,
    imageLoader: ImageLoader,
    reload: androidx.compose.runtime.MutableIntState,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // covers is typed List<Any?> for ProfileLookItemContent. onCover sends the picked cover's key
    // as profileCoverStyle.
    val covers: List<Any?> = ProfileLook.covers
    val frames = ProfileLook.frames
    // Both item builders are created on each composition and then called per grid index with the
    // grid's item scope.
    val coverContent = ProfileLookItemContent(
        items = covers,
        selectedCover = user.str("profileCoverStyle"),
        onCover = { cover ->
            scope.launch {
                applyProfileChange(rest, JSONObject().put("profileCoverStyle", cover.key), "Обложка изменена", context, reload)
            }
        },
        imageLoader = imageLoader,
    )
    val frameItem = ProfileFrameGridItem(
        items = frames,
        selectedFrame = user.str("profileAvatarFrame").orEmpty(),
        onFrame = { key ->
            scope.launch {
                applyProfileChange(rest, JSONObject().put("profileAvatarFrame", key), "Рамка изменена", context, reload)
            }
        },
        avatarKey = user.str("profileAvatarKey").orEmpty(),
        imageLoader = imageLoader,
    )
    // Three fixed columns. Each of the two header items takes maxLineSpan, so it fills its own
    // row, and the items(count) blocks index into covers and then into frames.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                "Обложка",
                Modifier.padding(start = 6.dp, top = 8.dp, bottom = 4.dp),
                color = LorroliaColors.TextSecondary,
                fontSize = 13.sp,
            )
        }
        items(count = covers.size) { index -> coverContent(this, index) }
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                "Рамка аватара",
                Modifier.padding(start = 6.dp, top = 12.dp, bottom = 4.dp),
                color = LorroliaColors.TextSecondary,
                fontSize = 13.sp,
            )
        }
        items(count = frames.size) { index -> frameItem(this, index) }
    }
}

@Composable
private fun NameBadgePage(user: JSONObject, rest: LorroliaRest, reload: androidx.compose.runtime.MutableIntState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val badges = NameBadges.catalog
    // onPick sends the picked badge's id, with user also passed to applyNameBadge. current is the
    // stored nameBadge, or empty when the account has none.
    val badgeItem = NameBadgeGridItem(
        items = badges,
        current = user.str("nameBadge").orEmpty(),
        onPick = { info -> scope.launch { applyNameBadge(rest, info.id, user, context, reload) } },
    )
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
    ) {
        items(
            count = badges.size,
            contentType = NameBadgePageContentType(NameBadgePageDefaultKey, badges),
        ) { index -> badgeItem(this, index) }
    }
}

/** Chat background for DMs and groups: applied locally at once and saved to the account. */
@Composable
private fun ChatBackgroundPage(user: JSONObject, rest: LorroliaRest) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val backgrounds = ChatBackgrounds.all
    // selected is read from ChatBackgrounds.current during composition.
    val pageItem = ChatBackgroundPageItem(
        items = backgrounds,
        selected = ChatBackgrounds.current,
        user = user,
        onPick = { bg ->
            if (!ChatBackgrounds.mayUse(bg, user)) {
                // A background that mayUse rejects for this user only shows a toast; nothing is
                // changed locally or sent.
                context.showToast("Этот фон доступен с Premium или на уровне 2")
            } else {
                // The previous selection is captured before set overwrites it, and it is handed to
                // applyChatBackground with the new background.
                val before = ChatBackgrounds.current
                // Applied locally first, so the choice takes effect before the server answers.
                ChatBackgrounds.set(context, bg.id)
                // Launched in this page's scope, so leaving the page cancels the save, while the
                // local set above has already happened.
                scope.launch { applyChatBackground(rest, bg, context, before) }
            }
        },
    )
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
    ) {
        // The explanatory text spans the full row, ahead of the three-column tiles.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                "Фон области сообщений в личных чатах и группах. Выбор сохраняется в аккаунте и виден на всех ваших устройствах.",
                Modifier.padding(start = 6.dp, end = 6.dp, bottom = 8.dp),
                color = LorroliaColors.TextSecondary,
                fontSize = 13.sp,
            )
        }
        items(
            count = backgrounds.size,
            contentType = ChatBackgroundPageContentType(ChatBackgroundPageDefaultKey, backgrounds),
        ) { index -> with(pageItem) { invoke(index) } }
    }
}
