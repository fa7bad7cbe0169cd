/*
 * Builds the voice room's Compose pieces: the screen-share list and participant pages derived from
 * the roster, a bottom sheet of actions on one member, the room menu sheet, and dialogs for share
 * quality, bans and room settings. These composables hold only local dialog state, such as a
 * pending kick or ban, the chosen quality, the loaded ban list and the settings form fields. Every
 * change goes out through the callbacks, so the caller owns the session UI that is passed back in.
 * The bans dialog reloads by bumping a counter that keys its load effect. The settings dialog
 * saves through a suspend callback in a remembered scope, with a busy flag that blocks repeat
 * taps.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.app.Activity
import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.data.realtime.VoiceRoomPermissions

/** Participants per page of the participant pager. */
private const val VOICE_PAGE_SIZE = 6

/**
 * The screen shares in the room, one per sharing user, in roster order. [VoiceScreenShareUi.viewers]
 * lists the names of those watching that share.
 */
internal fun List<AdvancedVoiceUiParticipant>.voiceScreenShares(accountId: String): List<VoiceScreenShareUi> =
    filter { it.screenSharing }
        .distinctBy { it.userId }
        .map { sharer ->
            VoiceScreenShareUi(
                userId = sharer.userId,
                name = sharer.displayName,
                isLocal = sharer.isLocalSession && VoiceNegotiation.normalizeId(sharer.userId) == VoiceNegotiation.normalizeId(accountId),
                track = sharer.screenVideoTrack,
                viewers = filter { it.watchingUserId == sharer.userId }.map { it.displayName },
            )
        }

/**
 * An empty roster still yields one empty page, so a pager built on this always has at least one
 * page; 13 participants give pages of 6, 6 and 1.
 */
internal fun List<AdvancedVoiceUiParticipant>.voicePagesOf(): List<List<AdvancedVoiceUiParticipant>> =
    if (isEmpty()) listOf(emptyList()) else chunked(VOICE_PAGE_SIZE)

/** Logs the geometry of the fullscreen webcam view and of the window that hosts it. */
internal object VoiceFullscreenVideoDiag {
    fun logRoot(width: Int, height: Int, x: Int, y: Int) {
        VoiceVideoDiag.log("FULLSCREEN", "root size=${width}x$height pos=$x,$y")
    }

    // Reads the window through the view's context; when that context is not itself an Activity the
    // cast gives null, and the decor size is logged as 0x0 next to the view's own size.
    fun captureWindowFromView(view: View) {
        val window = (view.context as? Activity)?.window
        val decor = window?.decorView
        VoiceVideoDiag.log(
            "FULLSCREEN",
            "window decor=${decor?.width ?: 0}x${decor?.height ?: 0} view=${view.width}x${view.height}",
        )
    }
}

/** A row of the room's screen shares; tapping one selects it, tapping it again clears it. */
@Composable
internal fun VoiceScreenShareCards(
    participants: List<VoiceScreenShareUi>,
    activeUserId: String?,
    onSelect: (String?) -> Unit,
) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // Each card is drawn by index into the same participants list, together with the active id
        // and the select callback.
        items(
            count = participants.size,
            key = VoiceScreenShareItemKey({ it.userId }, participants),
            contentType = VoiceScreenShareItemContentType(VoiceScreenShareNullContentType, participants),
        ) { index ->
            VoiceScreenShareItem(index, participants, activeUserId, onSelect)
        }
    }
}

/**
 * Actions on one participant: for oneself mute, deafen, camera and leave; for others the volume,
 * watching their share or webcam, and the moderator actions the room allows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun VoiceMemberSheet(
    member: AdvancedVoiceUiParticipant,
    ui: AdvancedVoiceSessionUi,
    onDismiss: () -> Unit,
    onSetVolume: (Int) -> Unit,
    onWatchShare: () -> Unit,
    onOpenWebcam: () -> Unit,
    onModerate: (String) -> Unit,
    onToggleMute: () -> Unit,
    onToggleDeafen: () -> Unit,
    onToggleWebcam: () -> Unit,
    onSwitchCamera: () -> Unit,
    onLeave: () -> Unit,
) {
    // Holds "kick" or "ban" while the confirmation dialog is up and null otherwise; it is
    // remembered outside the sheet so the dialog can be drawn after it.
    val confirmAction = remember { mutableStateOf<String?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = LorroliaColors.Surface) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(member.displayName, color = LorroliaColors.TextPrimary, fontSize = 18.sp)
            member.subtitle?.let { Text(it, color = LorroliaColors.TextSecondary, fontSize = 13.sp) }
            if (member.isLocalSession) {
                // Each of one's own actions runs its callback and then dismisses the sheet;
                // leaving does it the other way round, dismissing first and then calling onLeave.
                SheetAction(if (ui.muted) "Включить микрофон" else "Выключить микрофон") { onToggleMute(); onDismiss() }
                SheetAction(if (ui.deafened) "Включить звук" else "Выключить звук") { onToggleDeafen(); onDismiss() }
                SheetAction(if (ui.webcamOn) "Выключить камеру" else "Включить камеру") { onToggleWebcam(); onDismiss() }
                if (ui.webcamOn) SheetAction("Сменить камеру") { onSwitchCamera(); onDismiss() }
                SheetAction("Покинуть канал", LorroliaColors.Danger) { onDismiss(); onLeave() }
            } else {
                // Volume is looked up by session key first, then by user id, then defaults to 100;
                // with volumes {"u1": 40}, sessionKey "s9" and userId "u1" it reads 40.
                val volume = ui.volumes[member.sessionKey] ?: ui.volumes[member.userId] ?: 100
                Text("Громкость: $volume%", color = LorroliaColors.TextSecondary, fontSize = 13.sp)
                // The slider shows the volume read back from ui.volumes, so it only stays where it
                // is dragged if the caller stores the new value; floats are truncated, so 57.8 is
                // sent as 57.
                Slider(
                    value = volume.toFloat(),
                    onValueChange = { onSetVolume(it.toInt()) },
                    valueRange = 0f..100f,
                )
                if (member.screenSharing) SheetAction("Смотреть демонстрацию") { onWatchShare(); onDismiss() }
                if (member.webcamOn) SheetAction("Камера на весь экран") { onOpenWebcam(); onDismiss() }
                // Any one of the three room flags is enough to show the moderator actions.
                if (ui.room.canMuteKick || ui.room.canModerate || ui.room.isOwner) {
                    // Mute, deafen and webcam-off pick their action string from the member's
                    // current locked state and leave the sheet open, unlike the kick and ban
                    // actions below.
                    SheetAction(if (member.lockedMuted) "Разрешить говорить" else "Заглушить") {
                        onModerate(if (member.lockedMuted) "unmute" else "mute")
                    }
                    SheetAction(if (member.lockedDeafened) "Вернуть звук" else "Отключить звук") {
                        onModerate(if (member.lockedDeafened) "undeafen" else "deafen")
                    }
                    if (member.webcamOn) SheetAction("Выключить камеру") { onModerate("webcam-off") }
                    // Kick and ban only arm the confirmation; onModerate runs only once "Да" is
                    // tapped.
                    SheetAction("Исключить", LorroliaColors.Danger) { confirmAction.value = "kick" }
                    SheetAction("Заблокировать", LorroliaColors.Danger) { confirmAction.value = "ban" }
                }
            }
        }
    }
    // Confirming clears the pending action, sends it and dismisses the sheet; the title uses the
    // ban wording only for "ban" and the kick wording for any other value.
    confirmAction.value?.let { action ->
        AlertDialog(
            onDismissRequest = { confirmAction.value = null },
            title = { Text(if (action == "ban") "Заблокировать ${member.displayName}?" else "Исключить ${member.displayName}?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmAction.value = null
                    onModerate(action)
                    onDismiss()
                }) { Text(text = "Да", color = Color(0xFFFF6B6B)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmAction.value = null }) {
                    Text(text = "Отмена", color = LorroliaColors.TextSecondary)
                }
            },
        )
    }
}

/** The room menu: sound, speaker and push-to-talk, settings and bans for moderators, the event log. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun VoiceRoomMenuSheet(
    ui: AdvancedVoiceSessionUi,
    onDismiss: () -> Unit,
    onToggleDeafen: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onSetPttMode: (Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenBans: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = LorroliaColors.Surface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
            // Both toggles ignore the switch's new checked value and just flip; only push-to-talk
            // passes the value on.
            SheetSwitch("Звук выключен", ui.deafened) { onToggleDeafen() }
            SheetSwitch("Громкая связь", ui.speakerOn) { onToggleSpeaker() }
            // The push-to-talk switch appears only when the room allows it for this user.
            if (ui.room.canPtt) {
                SheetSwitch("Рация (push-to-talk)", ui.pttMode) { onSetPttMode(it) }
            }
            // Settings and bans each dismiss the menu before opening their dialog; settings need
            // edit rights or ownership, and bans need either moderator flag or ownership.
            if (ui.room.canEditSettings || ui.room.isOwner) {
                SheetAction("Настройки комнаты") { onDismiss(); onOpenSettings() }
            }
            if (ui.room.canModerate || ui.room.canMuteKick || ui.room.isOwner) {
                SheetAction("Заблокированные") { onDismiss(); onOpenBans() }
            }
        }
        // The event log appears only when the room shows events and there is at least one; it is
        // capped at 280 dp and scrolls inside the sheet.
        if (ui.room.permissions.showVoiceEvents && ui.events.isNotEmpty()) {
            val events = ui.events
            // The item content is built once from the event list and then called for each index
            // with the lazy item scope as its receiver.
            val itemContent = VoiceRoomMenuItem(events)
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 280.dp)) {
                items(
                    count = events.size,
                    key = VoiceRoomMenuKey({ it.id }, events),
                    contentType = VoiceRoomMenuContentType({ "event" }, events),
                ) { index -> itemContent(this, index) }
            }
        }
    }
}

/** Picks the screen-share quality, kept in [VoiceAudioPrefs]; "smooth" and "max" need Premium. */
@Composable
fun ShareQualityDialog(
    premium: Boolean,
    onDismiss: () -> Unit,
    onStart: () -> Unit,
) {
    val context = LocalContext.current
    // Prefs are created once per composition. The choice starts from the stored quality and is
    // written back only on "Начать", so cancelling leaves the stored value unchanged.
    val prefs = remember { VoiceAudioPrefs(context) }
    val choice = remember { mutableStateOf(prefs.screenQuality) }
    val options = listOf(
        "economy" to "Экономия · 720p 15 fps",
        "standard" to "Стандарт · 1080p 30 fps",
        "smooth" to "Плавно · 1080p 60 fps",
        "max" to "Максимум · 1440p 60 fps",
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Качество демонстрации") },
        text = {
            Column {
                options.forEach { (key, label) ->
                    val enabled = premium || (key != "smooth" && key != "max")
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = enabled) { choice.value = key },
                    ) {
                        // Both the row and its radio button set the same choice, so either can be
                        // tapped.
                        RadioButton(selected = choice.value == key, onClick = { choice.value = key }, enabled = enabled)
                        Text(
                            text = if (enabled) label else "$label · Premium",
                            color = if (enabled) LorroliaColors.TextPrimary else LorroliaColors.TextDisabled,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                prefs.screenQuality = choice.value
                onStart()
            }) { Text(text = "Начать") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(text = "Отмена") }
        },
    )
}

/** The room's bans, each with a lift button; the list reloads after every lift. */
@Composable
internal fun VoiceRoomBansDialog(
    onLoad: ((List<VoiceRoomBan>) -> Unit) -> Unit,
    onLift: (userId: String, done: (Boolean) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    // Bumping the reload counter restarts the effect below and loads again; bans is null until the
    // first load answers, which shows "Загрузка…".
    val reload = remember { mutableIntStateOf(0) }
    val failed = remember { mutableStateOf(false) }
    val bans = remember { mutableStateOf<List<VoiceRoomBan>?>(null) }
    // The list is not reset to null on reload, so the old bans stay visible until the new list
    // arrives.
    LaunchedEffect(reload.intValue) {
        onLoad { bans.value = it }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = "Заблокированные в комнате") },
        text = {
            val items = bans.value
            Column {
                if (failed.value) Text("Не удалось разблокировать", color = LorroliaColors.Danger, fontSize = 13.sp)
                // Loading, empty and filled states are told apart by null, an empty list and
                // anything else, in that order; a failed lift shows its line above whichever of
                // them is shown.
                when {
                    items == null -> Text("Загрузка…", color = LorroliaColors.TextSecondary)
                    items.isEmpty() -> Text("Никто не заблокирован", color = LorroliaColors.TextSecondary)
                    else -> {
                        val itemContent = VoiceRoomBansItem(items, onLift, reload, failed)
                        LazyColumn(Modifier.heightIn(max = 320.dp)) {
                            items(
                                count = items.size,
                                key = VoiceRoomBansKey({ it.userId }, items),
                                contentType = VoiceRoomBansContentType({ "ban" }, items),
                            ) { index -> itemContent(this, index) }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(text = "Закрыть") }
        },
    )
}

/** Room name, user limit (0 = none) and who may speak, use push-to-talk, camera and screen share. */
@Composable
internal fun VoiceRoomSettingsDialog(
    title: String,
    userLimit: Int,
    permissions: VoiceRoomPermissions,
    onDismiss: () -> Unit,
    onSave: suspend (name: String, limit: Int, permissions: VoiceRoomPermissions) -> String?,
) {
    // The scope belongs to the dialog's composition, so a save still running when the dialog
    // leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(title) }
    // The limit is kept as a float for the slider and shown truncated; the slider is continuous
    // over 0..99, so 12.7 shows as 12, and 0 means no limit.
    val limit = remember { mutableFloatStateOf(userLimit.toFloat()) }
    val perms = remember { mutableStateOf(permissions) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = "Настройки комнаты", color = LorroliaColors.TextPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it.take(120) },
                    label = { Text(text = "Название") },
                    singleLine = true,
                )
                val shown = limit.floatValue.toInt()
                Text(
                    text = if (shown == 0) "Без ограничения участников" else "Не больше $shown участников",
                    color = LorroliaColors.TextSecondary,
                    fontSize = 13.sp,
                )
                Slider(value = limit.floatValue, onValueChange = { limit.floatValue = it }, valueRange = 0f..99f)
                // Each switch maps on to "mods" and off to "all"; a stored value that is neither
                // shows as off and is kept unchanged unless the switch is toggled.
                PermissionSwitch("Говорить — только модераторы", perms.value.whoCanSpeak == "mods") {
                    perms.value = perms.value.copy(whoCanSpeak = if (it) "mods" else "all")
                }
                PermissionSwitch("Рация — только модераторы", perms.value.whoCanPtt == "mods") {
                    perms.value = perms.value.copy(whoCanPtt = if (it) "mods" else "all")
                }
                PermissionSwitch("Камера — только модераторы", perms.value.whoCanCamera == "mods") {
                    perms.value = perms.value.copy(whoCanCamera = if (it) "mods" else "all")
                }
                PermissionSwitch("Демонстрация — только модераторы", perms.value.whoCanScreenShare == "mods") {
                    perms.value = perms.value.copy(whoCanScreenShare = if (it) "mods" else "all")
                }
                // Unlike the four switches above, this one stores the boolean as is.
                PermissionSwitch("Показывать события комнаты", perms.value.showVoiceEvents) {
                    perms.value = perms.value.copy(showVoiceEvents = it)
                }
                // Holds the message from the last failed save; it is cleared each time a save
                // starts.
                error.value?.let { Text(it, color = LorroliaColors.Danger, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy.value,
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch { voiceRoomSettingsSave(onSave, onDismiss, name, limit, perms, busy, error) }
                },
            ) { Text(text = "Сохранить") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(text = "Отмена", color = LorroliaColors.TextSecondary) }
        },
    )
}

/**
 * The padding is applied after clickable, so the whole padded row, not just the text, takes the
 * tap.
 */
@Composable
private fun SheetAction(label: String, color: Color = LorroliaColors.TextPrimary, onClick: () -> Unit) {
    Text(
        text = label,
        color = color,
        fontSize = 16.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
    )
}

/**
 * Only the switch reacts to taps; the row itself is not clickable, and the label takes all the
 * width the switch leaves.
 */
@Composable
private fun SheetSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
    ) {
        Text(label, color = LorroliaColors.TextPrimary, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Same layout as SheetSwitch but with smaller text and no vertical padding, to fit the settings
 * dialog.
 */
@Composable
private fun PermissionSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(label, color = LorroliaColors.TextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
