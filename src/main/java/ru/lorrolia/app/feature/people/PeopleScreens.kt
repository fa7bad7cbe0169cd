/*
 * Builds a people screen inside the shared screen scaffold, plus a reusable person row with an
 * avatar, an online dot, a name, a subtitle and trailing actions. PeopleScreen keeps the selected
 * tab in remembered state and passes it, with the REST client, image loader and profile callback,
 * to peopleScreenContent. personName turns a profile JSON into a display name. REPORT_REASONS
 * pairs each key with its Russian label.
 */
package ru.lorrolia.app.feature.people

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LockedException
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestException
import ru.lorrolia.app.core.network.RestResult
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.core.network.urlPart
import ru.lorrolia.app.core.ui.components.LorroliaCard
import ru.lorrolia.app.core.ui.components.LorroliaChip
import ru.lorrolia.app.core.ui.components.LorroliaLoading
import ru.lorrolia.app.core.ui.components.LorroliaMessage
import ru.lorrolia.app.core.ui.components.LorroliaPicture
import ru.lorrolia.app.core.ui.components.LorroliaScreen
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar
import ru.lorrolia.app.feature.sparks.SparksGiftShelf
import ru.lorrolia.app.feature.sparks.SparksName

private val REPORT_REASONS = listOf(
    "spam" to "Спам", "abuse" to "Оскорбления", "fraud" to "Мошенничество",
    "adult" to "Материалы для взрослых", "violence" to "Насилие", "other" to "Другое",
)

/**
 * Tries nickname, then displayId, then userInternalId, and stops at the first one that str returns
 * as non-null. If none is found, it returns the fixed label. For example, a profile with only
 * displayId "u42" returns "u42".
 */
fun personName(profile: JSONObject): String =
    profile.str("nickname") ?: profile.str("displayId")
        ?: profile.str("userInternalId") ?: "Пользователь"

@Composable
fun PeopleScreen(
    initialTab: Int = 0,
    rest: LorroliaRest,
    imageLoader: ImageLoader,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    // Выбранная вкладка.
    val tabIndex = remember { mutableIntStateOf(initialTab) }
    LorroliaScreen("Люди", onBack = onBack) {
        // Passes the state object rather than its value, so the content can read and change the
        // tab, and the choice survives recomposition.
        PeopleScreenContent(rest, imageLoader, onOpenProfile, tabIndex)
    }
}

@Composable
internal fun PersonRow(
    name: String,
    avatarKey: String?,
    subtitle: String = "",
    online: Boolean = false,
    imageLoader: ImageLoader,
    onClick: () -> Unit,
    // Кнопки действий в правом крае строки.
    actions: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Box stacks the green dot over the avatar's bottom-end corner, and the dot is drawn only
        // when online is true.
        Box {
            LorroliaDialogAvatar(DialogKind.Direct, avatarKey, imageLoader, size = 46.dp)
            if (online) {
                Box(
                    Modifier.align(Alignment.BottomEnd).size(12.dp).clip(CircleShape)
                        .background(Color(0xFF3DDC84)),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the remaining width, so the actions stay at the right edge and
        // long text is cut to one ellipsized line.
        Column(Modifier.weight(1f)) {
            Text(name, color = LorroliaColors.TextPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = LorroliaColors.TextSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        actions()
    }
}

/*
 * Shows the people section. A row of three chips sets a tab index held in a MutableIntState owned
 * by the caller, and that index picks which tab to render. The friends tab loads its list from the
 * REST client in a keyed effect. It keeps loading, error and data in separate remembered states,
 * and runs the request again when the retry counter changes.
 */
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

/*
 * Shows people as tappable rows: an extension that adds friend rows to a lazy list, and a tab for
 * incoming friend requests with accept and decline buttons. The tab keeps three pieces of state: a
 * reload counter, the loaded list (null until the first successful load) and an error text. Retry
 * and every request action bump the counter, which relaunches the load, so the screen reads the
 * server's list again after each action.
 */
private fun LazyListScope.friendsItems(list: List<JSONObject>, loader: ImageLoader, onOpenProfile: (String) -> Unit) {
    // Keys come from userInternalId, so each id must appear only once in the list, since a lazy
    // list rejects duplicate keys.
    items(list, key = { it.optString("userInternalId") }) { f ->
        val id = f.s("userInternalId")
        PersonRow(
            name = f.displayName(id),
            avatarKey = f.s("userPicture").ifBlank { null },
            onClick = { onOpenProfile(id) },
            imageLoader = loader,
        )
    }
}

@Composable
private fun RequestsTab(rest: LorroliaRest, loader: ImageLoader, onOpenProfile: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var reload by remember { mutableIntStateOf(0) }
    var requests by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on the counter, so each increment cancels any running load and starts a new one;
    // requests is not cleared, so the old list stays shown meanwhile.
    LaunchedEffect(reload) {
        error = null
        val resp = rest.get("friends/requests")
        // A failed load keeps the previous list and only sets the error, which wins when
        // rendering.
        if (resp.ok) requests = objects(resp.json?.optJSONArray("incoming")) else error = resp.errorMessage
    }

    // Posts a request action and reloads the list, whatever the outcome.
    fun act(path: String, fromId: String) {
        // The scope belongs to this composition, so leaving the tab cancels an unfinished post.
        scope.launch {
            val r = rest.post(path, JSONObject().put("fromId", fromId))
            if (!r.ok) Toast.makeText(context, r.errorMessage, Toast.LENGTH_SHORT).show()
            reload++
        }
    }

    // Copied to a local so the when branches can smart-cast it; delegated state can't be
    // smart-cast, which is also why error needs !!.
    val list = requests
    when {
        error != null -> LorroliaMessage(error!!, onRetry = { reload++ })
        list == null -> LorroliaLoading()
        list.isEmpty() -> LorroliaMessage("Новых заявок нет")
        else -> {
            LazyColumn(Modifier.fillMaxSize()) {
                // Keyed by fromId, so two requests from one sender would clash.
                items(list, key = { it.optString("fromId") }) { req ->
                    val fromId = req.s("fromId")
                    PersonRow(
                        name = req.displayName(fromId),
                        avatarKey = req.s("userPicture").ifBlank { null },
                        onClick = { onOpenProfile(fromId) },
                        imageLoader = loader,
                        actions = {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(onClick = { act("friends/requests/$fromId/accept", fromId) }) { Text("Принять") }
                                TextButton(onClick = { act("friends/requests/$fromId/decline", fromId) }) { Text("Отклонить") }
                            }
                        },
                    )
                }
            }
        }
    }
}

/*
 * Shows one user's profile. A keyed effect fetches the profile JSON from the REST client and hands
 * it to the shared content builder, along with callbacks for writing, gifting, retrying and
 * posting actions. Each action and each retry bumps a shared reload counter, which reruns the
 * fetch, so the profile is read again from the server after every change.
 */
@Composable
fun UserProfileScreen(
    rest: LorroliaRest,
    imageLoader: ImageLoader,
    userId: String,
    meUserId: String,
    onBack: () -> Unit,
    onWrite: (targetId: String, targetName: String, targetAvatar: String) -> Unit,
    onGift: (userId: String, userName: String) -> Unit = { _, _ -> },
    onOpenShop: () -> Unit = {},
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Serves only as the effect key: incrementing it from any callback restarts the fetch, e.g.
    // going from 0 to 1 triggers a second load.
    var reload by remember { mutableIntStateOf(0) }
    var profile by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }

    // Clears the old error before each fetch but keeps the old profile, so content stays visible
    // while reloading.
    LaunchedEffect(reload) {
        error = null
        // The user id is passed through urlPart before it is placed in the request path.
        rest.get("users/${urlPart(userId)}/profile").let { res ->
            if (res.ok) profile = res.json?.optJSONObject("profile") else error = res.errorMessage
        }
    }

    // Posts a profile action, reports the outcome in a toast and reloads the profile.
    fun perform(
        path: String,
        body: JSONObject = JSONObject(),
        okMessage: String? = null,
    ) {
        busy = true
        scope.launch {
            val res = rest.post(path, body)
            // Cleared whether or not the request succeeded; on success with a null okMessage, no
            // toast is shown.
            busy = false
            val message = if (res.ok) okMessage else res.errorMessage
            if (message != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            // Runs after failures too, so the profile is refetched after any action.
            reload++
        }
    }

    // Reads the state once into a local val, so the null check and the later uses see the same
    // value.
    val p = profile
    // Falls back to fixed text until a profile has loaded.
    val title = p?.let { personName(it) } ?: "Профиль"
    LorroliaScreen(title, onBack) {
        userProfileContent(
            p, meUserId = meUserId, error = error, onRetry = { reload++ },
            userId = userId, imageLoader = imageLoader,
            onGift = onGift, onOpenShop = onOpenShop,
            rest = rest, clipboard = clipboard, context = context, onWrite = onWrite,
            scope = scope, busy = busy, editing = editing, onReload = { reload++ },
            perform = ::perform,
        )
    }
}

/*
 * Shows the profile of another user, or of the signed-in user, from the JSON object loaded by
 * UserProfileScreen. The friend, vote, thanks, report and block actions go through perform, which
 * shares one in-flight flag (busy) that disables their buttons and reloads the profile afterwards.
 * Write and Gift go to the caller through callbacks.
 */
@Composable
private fun ColumnScope.userProfileContent(
  profile: JSONObject?,
  meUserId: String,
  error: String?,
  onRetry: () -> Unit,
  userId: String,
  imageLoader: ImageLoader,
  onGift: (userId: String, userName: String) -> Unit,
  onOpenShop: () -> Unit,
  rest: LorroliaRest,
  clipboard: ClipboardManager,
  context: Context,
  onWrite: (targetId: String, targetName: String, targetAvatar: String) -> Unit,
  scope: CoroutineScope,
  busy: Boolean,
  editing: Boolean,
  onReload: () -> Unit,
  perform: (path: String, body: JSONObject, okMessage: String?) -> Unit,
) {
  var showBlockDialog by remember { mutableStateOf(false) }
  var showReportDialog by remember { mutableStateOf(false) }

    when {
      // The error message replaces the content only while nothing has been loaded. If a reload
      // fails after a profile arrived, the old profile stays on screen and the message is not
      // shown.
      error != null && profile == null ->
        LorroliaMessage(
          error,
          onRetry = onRetry,
        )
      // Shown while there is no profile and no local error, including while the first fetch is
      // running.
      profile == null -> LorroliaLoading()
      else -> {
        // Идентификатор из самого профиля, иначе запрошенный.
        val profileUserId = profile.optString("userInternalId").ifBlank { userId }
        // Recomputed from the loaded profile and shadows the outer isSelf, so the buttons below
        // follow the id the server returned rather than the id requested. A blank meUserId never
        // equals a loaded id, so a missing session counts as another user's profile.
        val isSelf = profileUserId == meUserId
        val reputation = profile.optJSONObject("reputation")
        val stats = profile.optJSONObject("stats")
        val thanks = profile.optJSONObject("thanks")

        Column(
          modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
          verticalArrangement = Arrangement.spacedBy(12.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          // Обложка профиля и аватар в рамке.
          ProfileCoverHeader(str(profile, "profileCoverStyle"), imageLoader)
          // The avatar is given 92.dp inside a 96.dp frame size, 4.dp smaller.
          FramedAvatar(str(profile, "profileAvatarFrame"), 96.dp) {
            UserAvatar(
              seed = profile.optString("userInternalId"),
              name = personName(profile),
              avatarKey = str(profile, "avatarKey"),
              imageLoader = imageLoader,
              size = 92.dp,
              badge = str(profile, "iconBadge"),
            )
          }

          Column(
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            Row(
              verticalAlignment = Alignment.CenterVertically,
              modifier = Modifier.padding(horizontal = 12.dp),
            ) {
              // Takes the remaining row width, which keeps the premium badge at the row's end.
              SparksName(
                userId = profileUserId,
                name = personName(profile),
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
              )
              if (profile.optBoolean("isPremium")) {
                // Uses the profile's userInternalId, or "userId" when that key is absent.
                NameBadges.Show(
                  str(profile, "userInternalId") ?: str(profile, "userId"),
                  Modifier.padding(start = 6.dp),
                  size = 22.dp,
                )
              }
            }
            val display = str(profile, "displayId")
            Text(
              "ID ${display ?: ""}",
              color = LorroliaColors.TextSecondary,
              fontSize = 13.sp,
              modifier = Modifier.clickable {
                // Copies the raw displayId, or an empty string when there is none, then confirms
                // with a short toast.
                val id = str(profile, "displayId") ?: ""
                clipboard.setText(androidx.compose.ui.text.AnnotatedString(id))
                android.widget.Toast.makeText(context, "ID скопирован", android.widget.Toast.LENGTH_SHORT).show()
              },
            )
            Text(
              if (profile.optBoolean("online")) "в сети" else "не в сети",
              color = if (profile.optBoolean("online")) Color(0xFF3DDC84) else LorroliaColors.TextSecondary,
              fontSize = 13.sp,
            )
          }

          str(profile, "statusMessage")?.let {
            Text(it, color = LorroliaColors.TextSecondary, fontSize = 14.sp)
          }

          // The chat, friend and report controls appear only for other users; the signed-in user
          // sees only a refresh button.
          if (!isSelf) {
            Row(
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              modifier = Modifier.fillMaxWidth(),
            ) {
              Button(
                onClick = { onWrite(profileUserId, personName(profile), str(profile, "avatarKey").orEmpty()) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = LorroliaColors.Primary),
              ) {
                Text("Написать")
              }
              val requestInPending = profile.optBoolean("requestInPending")
              // Checks the flags in a fixed order: an existing friendship first, then an incoming
              // request, then an outgoing one, then the send button. For example, hasFriendship
              // and requestInPending both true shows the disabled "В друзьях".
              when {
                profile.optBoolean("hasFriendship") ->
                  OutlinedButton(
                    onClick = {},
                    modifier = Modifier.weight(1f),
                    enabled = false,
                  ) {
                    Text("В друзьях")
                  }
                requestInPending ->
                  OutlinedButton(
                    onClick = {
                      // perform reloads the profile afterwards, so the button switches to match
                      // the new friendship state.
                      perform("friends/accept", JSONObject().put("fromId", profileUserId), "Заявка принята")
                    },
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                  ) {
                    Text("Принять")
                  }
                profile.optBoolean("requestOutPending") ->
                  OutlinedButton(
                    onClick = {},
                    modifier = Modifier.weight(1f),
                    enabled = false,
                  ) {
                    Text("Заявка отправлена")
                  }
                else ->
                  OutlinedButton(
                    onClick = {
                      // Reloads so the button shows the outgoing request instead of offering
                      // to send again.
                      perform("friends/request", JSONObject().put("targetId", profileUserId), "Заявка отправлена")
                    },
                    enabled = !busy && profile.optBoolean("canSendFriendRequest", true),
                    modifier = Modifier.weight(1f),
                  ) {
                    Text("В друзья")
                  }
              }
            }
            str(profile, "friendRequestHint")?.let {
              Text(it, color = LorroliaColors.TextSecondary, fontSize = 12.sp)
            }
            OutlinedButton(
              onClick = { showReportDialog = true },
              modifier = Modifier.fillMaxWidth(),
            ) {
              Text("Пожаловаться")
            }
            OutlinedButton(
              onClick = { onGift(profileUserId, personName(profile)) },
              modifier = Modifier.fillMaxWidth(),
            ) {
              Text("\ud83c\udf81 Подарить")
            }
          } else {
            OutlinedButton(
              onClick = onOpenShop,
              modifier = Modifier.fillMaxWidth(),
            ) {
              Text("Олики: магазин и мой стиль")
            }
            OutlinedButton(
              onClick = onRetry,
              modifier = Modifier.fillMaxWidth(),
            ) {
              Text("Обновить")
            }
          }

          // Полка подарков профиля.
          SparksGiftShelf(rest, profileUserId, isSelf)

          // The "about" card is composed only when the profile has a bio.
          str(profile, "profileBio")?.let { bio ->
            LorroliaCard {
              Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("О себе", color = LorroliaColors.TextPrimary, fontWeight = FontWeight.Bold)
                Text(bio, color = LorroliaColors.TextSecondary, fontSize = 14.sp)
              }
            }
          }

          LorroliaCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
              // objects() is used without a safe call, so it yields a non-null list even when
              // reputation or the array is missing.
              val badges = reputation?.optJSONArray("badges").objects()
              val warnings = reputation?.optJSONArray("warnings").objects()
              val performance = reputation?.optJSONObject("perf")
              val kpi = performance?.optJSONObject("kpi")
              val review = performance?.optJSONObject("review")
              val goals = performance?.optJSONArray("goals").objects()
              val customerApproved = reputation?.optBoolean("customerApproved") ?: false
              val attention = reputation?.optInt("attention") ?: 0
              // A blank management label counts as no label.
              val manager = str(reputation, "managementStatusLabel")?.ifBlank { null }

              Text("Репутация", color = LorroliaColors.TextPrimary, fontWeight = FontWeight.Bold)

              // Drops missing or blank title and band labels and joins the rest with " · ". When
              // nothing is left it shows "Новый участник"; for example, a title of "A" with a
              // blank band gives "A".
              Text(
                listOfNotNull(
                  str(reputation, "titleLabel"),
                  str(reputation, "bandLabel"),
                ).filter { it.isNotBlank() }.ifEmpty { listOf("Новый участник") }.joinToString(" · "),
                color = LorroliaColors.Primary,
              )

              str(reputation, "beltLabel")?.let { belt ->
                val stripes = reputation?.optInt("coloredStripes") ?: 0
                Text(
                  if (stripes > 0) "$belt · резоны: $stripes" else belt,
                  color = LorroliaColors.TextSecondary,
                  fontSize = 13.sp,
                )
              }

              val noticeBlue = thanks?.optInt("noticeBlue") ?: 0
              val noticeRed = thanks?.optInt("noticeRed") ?: 0
              val noticeGreen = thanks?.optInt("noticeGreen") ?: 0
              // The line is shown only if at least one counter is positive. For example, 0, 2 and
              // 0 gives "Оценки 0 2 0".
              if (noticeBlue > 0 || noticeRed > 0 || noticeGreen > 0) {
                Text(
                  "Оценки $noticeBlue $noticeRed $noticeGreen",
                  color = LorroliaColors.TextSecondary,
                  fontSize = 13.sp,
                )
              }

              Text(
                listOfNotNull(
                  manager?.let { "Менеджмент: $it" },
                  if (customerApproved) "Клиентский художник" else null,
                  if (badges.isNotEmpty()) "Бейджи: ${badges.size}" else null,
                  if (warnings.isNotEmpty()) "Предупреждений: ${warnings.size}" else null,
                  if (attention > 0) "Внимание: $attention" else null,
                ).joinToString(" · ").ifBlank { "Без событий" },
                color = LorroliaColors.TextSecondary,
                fontSize = 13.sp,
              )

              val managerForScore = reputation?.optBoolean("managementStatus") ?: false
              // The score is hidden only when hidePublicScore is true and the viewed profile's
              // managementStatus is false. Either false hide or true status shows it.
              val showScore = !(reputation?.optBoolean("hidePublicScore") ?: false) || managerForScore
              if (showScore) {
                val score = reputation?.optInt("score") ?: 0
                val worked = reputation?.optInt("workBonus") ?: 0
                val socials = reputation?.optInt("socialBonus") ?: 0
                Text("Балл: $score (делам $worked + людям $socials)", color = LorroliaColors.TextSecondary, fontSize = 13.sp)
              }

              if (kpi != null) {
                // The rate is an integer percent, or a dash when the key is missing.
                val rate = if (kpi.has("rate")) "${kpi.optInt("rate")}%" else "—"
                Text(
                  "Не прогуливаю (${str(kpi, "month") ?: ""}): $rate${str(kpi, "band")?.let { " · $it" } ?: ""}",
                  color = LorroliaColors.TextSecondary,
                  fontSize = 13.sp,
                )
              }

              if (review != null) {
                // Both values use one decimal place in the device's default locale. A missing max
                // prints as plain "5", so a score of 4 with no max reads "4.0/5".
                val reviewScore = if (review.has("score")) "%.1f".format(review.optDouble("score")) else "—"
                val reviewMax = if (review.has("max")) "%.1f".format(review.optDouble("max")) else "5"
                Text(
                  "Оценка начальника: $reviewScore/$reviewMax (${str(review, "period") ?: ""})",
                  color = LorroliaColors.TextSecondary,
                  fontSize = 13.sp,
                )
              }

              if (goals.isNotEmpty()) {
                Text("Цели: ", color = LorroliaColors.TextSecondary, fontSize = 13.sp)
                // At most three goals are listed. Each grade is rounded to a whole number, so 87.6
                // reads "88%".
                goals.take(3).forEach { goal ->
                  val grade = if (goal.has("grade")) "%.0f".format(goal.optDouble("grade")) else "—"
                  Text(
                    "Ежедневно ${str(goal, "title") ?: ""}: $grade%",
                    color = LorroliaColors.TextSecondary,
                    fontSize = 12.sp,
                  )
                }
              }

              if (!isSelf) {
                // Up and down votes post to the same reputation path; the thumb that matches the
                // viewer's current vote is highlighted.
                val vote = str(profile, "userVote")
                Row(verticalAlignment = Alignment.CenterVertically) {
                  TextButton(
                    onClick = { perform("users/${profileUserId.urlPart()}/reputation", JSONObject().put("vote", "up"), null) },
                    enabled = !busy,
                  ) { thumbUpLabel(vote) }
                  TextButton(
                    onClick = { perform("users/${profileUserId.urlPart()}/reputation", JSONObject().put("vote", "down"), null) },
                    enabled = !busy,
                  ) { thumbDownLabel(vote) }
                }
                // Uses the same in-flight flag as the friend buttons, so thanks stays disabled
                // while any other action is running, and the reverse.
                TextButton(
                  onClick = {
                    // Reloads after thanks so the counters above show the new values.
                    perform("users/${profileUserId.urlPart()}/thanks", JSONObject(), "Спасибо отправлено")
                  },
                  enabled = !busy,
                ) {
                  Text("Сказать спасибо")
                }
              }

              Text(
                "Архив конфликтов доступен только руководителям. Обычный сотрудник видит лишь свой уровень, бейджи и результат конкретного спора.",
                color = LorroliaColors.TextTertiary,
                fontSize = 12.sp,
              )
            }
          }

          // The stats card is composed only when the profile has a stats object. Each metric shows
          // a dash when its value is missing or blank.
          if (stats != null) {
            LorroliaCard {
              Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MiniMetric("Тексты", str(stats, "messages").orEmpty().ifBlank { "—" }, stringResource(R.string.cd_people), Modifier.weight(1f))
                MiniMetric("Медиа", str(stats, "media").orEmpty().ifBlank { "—" }, stringResource(R.string.cd_add_attachment), Modifier.weight(1f))
                MiniMetric("Дней", str(stats, "daysInLorrolia").orEmpty().ifBlank { "—" }, stringResource(R.string.settings), Modifier.weight(1f))
              }
            }
          }

          // Each link's label falls back from "label" to "platform" to "Ссылка", with the url
          // appended after two spaces. Links with neither a label nor a url are skipped.
          val links = profile.optJSONArray("socialLinks").objects()
          if (links.isNotEmpty()) {
            LorroliaCard {
              Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Соцсети", color = LorroliaColors.TextPrimary, fontWeight = FontWeight.Bold)
                links.forEach { link ->
                  val label = str(link, "label") ?: str(link, "platform")
                  val url = str(link, "url")
                  if (label != null || url != null) {
                    Text(
                      (label ?: "Ссылка") + (url?.let { "  $it" } ?: ""),
                      color = LorroliaColors.TextSecondary,
                      modifier = Modifier.clickable(enabled = !url.isNullOrBlank()) {
                        // This check also smart-casts url to a non-null String for the lines
                        // below.
                        if (url.isNullOrBlank()) return@clickable
                        runCatching {
                          val uri = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
                          // Wrapped in runCatching, so a url that no activity can open, or any
                          // other start failure, is silently ignored.
                          context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri)))
                        }
                      },
                    )
                  }
                }
              }
            }
          }

          // The block entry point appears only for other users and just opens the confirmation
          // dialog.
          if (!isSelf) {
            TextButton(
              onClick = { showBlockDialog = true },
            ) {
              Text("Заблокировать", color = LorroliaColors.Danger)
            }
          }
          Spacer(Modifier.height(12.dp))
        }

        if (showBlockDialog) {
          // The dialog's confirm slot holds only the cancel button. The actual block button sits
          // in the text slot.
          AlertDialog(
            onDismissRequest = { showBlockDialog = false },
            confirmButton = {
              TextButton(onClick = { showBlockDialog = false }) { Text("Отмена") }
            },
            title = { Text("Заблокировать?") },
            text = {
              Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Пользователь не сможет писать и появляться в ленте. Разблокировать можно в настройках.")
                TextButton(
                  onClick = {
                    showBlockDialog = false
                    // perform shows the outcome in a toast and reloads the profile.
                    perform("users/${profileUserId.urlPart()}/block", JSONObject(), "Пользователь заблокирован")
                  },
                  enabled = !busy,
                ) { Text("Заблокировать", color = LorroliaColors.Danger) }
              }
            },
          )
        }

        if (showReportDialog) {
          AlertDialog(
            onDismissRequest = { showReportDialog = false },
            confirmButton = {
              TextButton(onClick = { showReportDialog = false }) { Text("Отмена") }
            },
            title = { Text("Причина жалобы") },
            text = {
              Column {
                for ((reason, labelRu) in REPORT_REASONS) {
                  TextButton(
                    onClick = {
                      // The dialog closes first; the target id travels in the body together with
                      // the reason code.
                      showReportDialog = false
                      perform(
                        "reports/user",
                        JSONObject().put("targetUserId", profileUserId).put("reasonCode", reason),
                        "Жалоба отправлена",
                      )
                    },
                  ) { Text(labelRu, color = LorroliaColors.TextPrimary) }
                }
              }
            },
          )
        }
      }
    }
}

/*
 * Helpers and composables for a person's profile screen: the avatar, copying the display ID,
 * opening a dialog, friend-request actions and a reputation card with votes and thanks. Every
 * network action goes through performRequest or the vote and thank helpers, all sharing one busy
 * flag and one refresh counter. The shared busy flag disables the action buttons, and the counter
 * is passed along with each request.
 */
// Forces the profile to be loaded again.
private fun bumpRefreshCounter(refreshCounter: MutableIntState) {
    // The new value is read back and incremented, so a counter at 4 becomes 5.
    setCounter(refreshCounter, getCounter(refreshCounter) + 1)
}

@Composable
private fun ProfileAvatar(profile: JSONObject, loader: ImageLoader) {
    LorroliaDialogAvatar(
        kind = DialogKind.Direct,
        avatarKey = str(profile, "profileAvatarKey"),
        imageLoader = loader,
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
    userProfileScreenPerform(scope, busy, rest, context, refreshCounter, "friends/accept", body, "Заявка принята")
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
    userProfileScreenPerform(scope, busy, rest, context, refreshCounter, "friends/request", body, "Заявка отправлена")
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
    Text("О себе", color = LorroliaColors.TextSecondary, fontSize = 13.sp)
    Spacer(modifier = Modifier.height(4.dp))
    Text(about, color = LorroliaColors.TextPrimary, fontSize = 14.sp)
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
    Text("Репутация", color = LorroliaColors.TextSecondary, fontSize = 13.sp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both a null profile and a missing score key show 0, since optInt falls back to 0.
        Text(
            text = (profile?.optInt("score") ?: 0).toString(),
            color = LorroliaColors.TextPrimary,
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
                    { voteUp(userId, scope, busy, rest, context, refreshCounter) }
                },
                enabled = !isBusy(busy),
            ) {
                thumbUpLabel(vote)
            }
            TextButton(
                onClick = remember(scope, rest, context, userId) {
                    { voteDown(userId, scope, busy, rest, context, refreshCounter) }
                },
                enabled = !isBusy(busy),
            ) {
                thumbDownLabel(vote)
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null thanksInfo, or one without count, shows a count of 0.
        Text("Благодарностей: ${thanksInfo?.optInt("count") ?: 0}", color = LorroliaColors.TextSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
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

/*
 * Builds the user-profile actions and UI pieces: reputation votes, thanks and reports all go
 * through userProfileScreenPerform with the same scope, busy flag, REST client, context and reload
 * counter. They differ only in endpoint path, optional JSON body and an optional extra text
 * argument. Vote labels highlight the thumb that matches the current vote value. The stats and
 * links sections render into a caller's Column, and the report sheet turns REPORT_REASONS into
 * buttons. Sheet visibility is changed only through setReportSheetOpen.
 */
/**
 * Up and down votes post to the same reputation path and differ only in the "vote" field of the
 * body. The user id passes through urlPart before it goes into the path.
 */
private fun voteUp(
    userId: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    rest: LorroliaRest,
    context: Context,
    reloadCounter: MutableIntState,
) = userProfileScreenPerform(
    scope,
    busy,
    rest,
    context,
    reloadCounter,
    "users/${urlPart(userId)}/reputation",
    JSONObject().put("vote", "up"),
)

@Composable
private fun RowScope.thumbUpLabel(vote: String?) {
    // The highlight applies only when vote is exactly "up". Null or any other value leaves the
    // colour Unspecified, so the text takes the surrounding colour.
    Text(
        "\uD83D\uDC4D",
        fontSize = 18.sp,
        color = if (vote == "up") LorroliaColors.PrimaryBright else Color.Unspecified,
    )
}

private fun voteDown(
    userId: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    rest: LorroliaRest,
    context: Context,
    reloadCounter: MutableIntState,
) = userProfileScreenPerform(
    scope,
    busy,
    rest,
    context,
    reloadCounter,
    "users/${urlPart(userId)}/reputation",
    JSONObject().put("vote", "down"),
)

@Composable
private fun RowScope.thumbDownLabel(vote: String?) {
    Text(
        "\uD83D\uDC4E",
        fontSize = 18.sp,
        color = if (vote == "down") LorroliaColors.PrimaryBright else Color.Unspecified,
    )
}

/**
 * Unlike the vote calls, this passes no body, so it depends on the default that
 * userProfileScreenPerform has for that parameter.
 */
private fun thankUser(
    userId: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    rest: LorroliaRest,
    context: Context,
    reloadCounter: MutableIntState,
) = userProfileScreenPerform(
    scope,
    busy,
    rest,
    context,
    reloadCounter,
    "users/${urlPart(userId)}/thanks",
)

@Composable
private fun ColumnScope.statsSection(stats: JSONObject) {
    Text("Статистика", color = LorroliaColors.TextSecondary, fontSize = 13.sp)
    Spacer(Modifier.height(4.dp))
    // optInt gives 0 for a missing or non-numeric key, so absent stats show as zero.
    StatLine("Диалогов", stats.optInt("dialogs"))
    StatLine("Каналов", stats.optInt("channels"))
    StatLine("Дней подряд", stats.optInt("streakDays"))
    // The best streak shown is never below the current one. For example, streakBest 5 with
    // streakDays 8 displays 8.
    StatLine("Максимум дней подряд", maxOf(stats.optInt("streakBest"), stats.optInt("streakDays")))
}

@Composable
private fun ColumnScope.linksSection(links: List<JSONObject>, context: Context) {
    Text("Ссылки", color = LorroliaColors.TextSecondary, fontSize = 13.sp)
    for (link in links) {
        // Links without a URL are skipped; the label falls back to the type, then the URL.
        val url = link.str("url") ?: continue
        val label = link.str("label") ?: link.str("type") ?: url
        // Keyed on the scope, context and url, so each link keeps the same click lambda across
        // recompositions until one of these changes.
        val onClick = remember(this, context, url) { { openUrl(context, url) } }
        Text(
            label,
            modifier = Modifier.padding(vertical = 6.dp).clickable(onClick = onClick),
            color = LorroliaColors.PrimaryBright,
            fontSize = 14.sp,
        )
    }
}

@Composable
private fun ReportSheetContent(
    scope: CoroutineScope,
    rest: LorroliaRest,
    context: Context,
    userId: String,
    sheetOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    reloadCounter: MutableIntState,
) {
    Column {
        for ((reason, labelRu) in REPORT_REASONS) {
            // The key includes the reason, so every reason button gets its own remembered lambda.
            val onClick = remember(scope, rest, context, userId, reason) {
                {
                    // The sheet is closed before the request is started, so it goes away whatever
                    // the request's outcome.
                    setReportSheetOpen(sheetOpen, false)
                    // The endpoint is not per-user, so the target id travels in the body together
                    // with the reason code.
                    userProfileScreenPerform(
                        scope,
                        busy,
                        rest,
                        context,
                        reloadCounter,
                        "reports/user",
                        JSONObject().put("targetUserId", userId).put("reasonCode", reason),
                        "Жалоба отправлена",
                    )
                }
            }
            TextButton(onClick = onClick) {
                Text(labelRu, color = LorroliaColors.TextPrimary)
            }
        }
    }
}

/**
 * Opening and closing both delegate to setReportSheetOpen, so a single function is the only writer
 * of sheet visibility here.
 */
private fun openReportSheet(sheetOpen: MutableState<Boolean>) = setReportSheetOpen(sheetOpen, true)

private fun closeReportSheet(sheetOpen: MutableState<Boolean>) = setReportSheetOpen(sheetOpen, false)

// Failures to start the activity (e.g. no app for the URL) are ignored.
private fun openUrl(context: Context, url: String) {
    // runCatching swallows any exception thrown by startActivity, and its result is discarded.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/*
 * Shows a labelled number row for the profile and a button that closes the profile dialog. It also
 * holds one-line setters that write values into the Compose state of the people tabs, the friends
 * and requests lists, search and the profile screen. Each setter only assigns its argument to the
 * MutableState or MutableIntState it is given, so the caller owns that state. Readers of that
 * state recompose after the write. The dismiss button writes its state through
 * setProfileDialogShown.
 */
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
            color = LorroliaColors.TextSecondary,
        )
        // toString gives plain digits with no grouping, so 1500 shows as "1500" and negatives keep
        // their minus sign.
        Text(
            text = value.toString(),
            fontSize = 14.sp,
            color = LorroliaColors.TextPrimary,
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

/*
 * Looks up one user by a typed ID over REST and shows the match as a tappable row. The query, busy
 * flag, found profile and error text are Compose state. The button clears the old result and
 * error, then starts the request in the composition's coroutine scope. When the request ends,
 * exactly one of profile or error is set and the busy flag is cleared. Tapping the row hands the
 * profile's internal id to the caller.
 */
// ---------------------------------------------------------------------------------------------
// Поиск
// ---------------------------------------------------------------------------------------------

@Composable
private fun SearchTab(
    rest: LorroliaRest,
    loader: ImageLoader,
    onOpenProfile: (String) -> Unit,
) {
    // This scope is cancelled when the tab leaves composition, which also cancels a search that is
    // still running.
    val scope = rememberCoroutineScope()
    // The query is capped at 64 characters by onValueChange, so pasted text longer than that is
    // cut off.
    var query by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var profile by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(Modifier.padding(horizontal = 16.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it.take(64) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("ID пользователя") },
            // Кнопка очистки показывается только при непустом запросе
            trailingIcon = if (query.isNotEmpty()) {
                {
                    IconButton(onClick = { query = "" }) {
                        Icon(Icons.Filled.Close, contentDescription = "Очистить")
                    }
                }
            } else null,
            singleLine = true,
        )
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = {
                searching = true
                profile = null
                error = null
                scope.launch {
                    // The ID is trimmed and then escaped by Uri.encode, so it stays a single path
                    // segment. For example, " a/b " is sent as "a%2Fb".
                    val id = query.trim()
                    runCatching { rest.get("/api/users/search/${Uri.encode(id)}").body() }
                        .onSuccess { profile = it }
                        .onFailure { e ->
                            error = when (e) {
                                is RestException -> when (e.status) {
                                    404 -> "Пользователь с ID \"$id\" не найден"
                                    429 -> "Слишком много попыток, подождите"
                                    else -> "Не удалось выполнить поиск (код ${e.status})"
                                }
                                is LockedException -> "Этот ID удалён, восстановите его в настройках"
                                else -> friendlyErrorText(e)
                            }
                        }
                    // Clearing the flag here, after either branch, re-enables the button. Together
                    // with the isNotBlank check, this keeps blank IDs and overlapping searches
                    // from being sent.
                    searching = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !searching && query.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = LorroliaColors.Primary),
        ) { Text(if (searching) "Поиск…" else "Найти") }

        error?.let {
            Text(it, modifier = Modifier.padding(top = 16.dp), color = LorroliaColors.TextSecondary)
        }
    }

    // The result sits outside the padded Column, so its spacer and row go into the caller's layout
    // without the 16dp side padding.
    profile?.let { o ->
        Spacer(Modifier.height(12.dp))
        // A missing displayId shows as just "ID ". The online flag falls back to false through
        // optBoolean.
        PersonRow(
            name = personName(o),
            avatarKey = str(o, "profileAvatarKey"),
            subtitle = "ID ${str(o, "displayId") ?: ""}",
            online = o.optBoolean("online"),
            imageLoader = loader,
            onClick = { onOpenProfile(o.optString("userInternalId")) },
        )
    }
}

// ---------------------------------------------------------------------------------------------
// Shared helpers of the people tabs and the profile screen
// ---------------------------------------------------------------------------------------------

/**
 * Adds one row per friend. The rows come from [FriendItemContent], keyed by userInternalId, so
 * each id must appear only once in the list.
 */
internal fun LazyListScope.friendsListItems(list: List<JSONObject>, loader: ImageLoader, onOpenProfile: (String) -> Unit) {
    val content = FriendItemContent(list, loader, onOpenProfile)
    items(
        count = list.size,
        key = FriendItemKeyOf({ (it as JSONObject).optString("userInternalId") }, list).let { keyOf -> { i: Int -> keyOf(i) ?: i } },
        contentType = FriendItemContentType(FriendItemNull, list),
    ) { i -> content(this, i) }
}

/** The field as text, or "" when it is absent, null or blank. */
private fun JSONObject.s(key: String): String = str(key).orEmpty()

/** The name on the row itself, else the name in its nested profile, else [fallback]. */
private fun JSONObject.displayName(fallback: String): String =
    str("nickname") ?: str("displayId") ?: optJSONObject("profile")?.let { personName(it) } ?: fallback

/**
 * Posts a profile action: sets the shared busy flag, reports the outcome in a toast ([okMessage]
 * on success, when given; the error text otherwise), clears the flag and bumps the reload counter
 * whatever the outcome, so the profile is read again after every action.
 */
private fun userProfileScreenPerform(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    rest: LorroliaRest,
    context: Context,
    reloadCounter: MutableIntState,
    path: String,
    body: JSONObject = JSONObject(),
    okMessage: String? = null,
) {
    busy.value = true
    scope.launch {
        val res = rest.post(path, body)
        busy.value = false
        val message = if (res.ok) okMessage else res.errorMessage
        if (message != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        bumpRefreshCounter(reloadCounter)
    }
}

private fun getCounter(counter: MutableIntState): Int = counter.intValue

private fun setCounter(counter: MutableIntState, value: Int) {
    counter.intValue = value
}

/** True while a profile action started through the shared flag is still running. */
private fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setReportSheetOpen(sheetOpen: MutableState<Boolean>, open: Boolean) {
    sheetOpen.value = open
}

private fun setProfileDialogShown(dialogShown: MutableState<Boolean>, shown: Boolean) {
    dialogShown.value = shown
}

/**
 * Posts a request action ({fromId}) and reloads the requests list, whatever the outcome; a
 * failure shows the error in a toast.
 */
internal fun requestsTabAct(
    scope: CoroutineScope,
    rest: LorroliaRest,
    context: Context,
    reloadState: MutableIntState,
    path: String,
    fromId: String,
) {
    scope.launch {
        val r = rest.post(path, JSONObject().put("fromId", fromId))
        if (!r.ok) Toast.makeText(context, r.errorMessage, Toast.LENGTH_SHORT).show()
        reloadState.intValue++
    }
}

@Composable
internal fun RejectButtonText() {
    Text(text = "Нет", color = LorroliaColors.TextSecondary)
}

@Composable
internal fun AcceptButtonText() {
    Text(text = "Принять", color = LorroliaColors.PrimaryBright)
}

/**
 * A round avatar: the picture behind [avatarKey] when there is one, otherwise the first letter of
 * [name] on a colour picked from [seed]. A known name badge ([badge]) sits at the bottom-end corner.
 */
@Composable
private fun UserAvatar(
    seed: String,
    name: String,
    avatarKey: String?,
    imageLoader: ImageLoader,
    size: Dp,
    badge: String? = null,
) {
    Box(Modifier.size(size)) {
        if (avatarKey != null) {
            LorroliaDialogAvatar(DialogKind.Direct, avatarKey, imageLoader, size = size)
        } else {
            val palette = listOf(Color(0xFF6D28D9), Color(0xFF4F46E5), Color(0xFF0EA5E9), Color(0xFF10B981), Color(0xFFF59E0B), Color(0xFFEF4444))
            Box(
                Modifier.size(size).clip(CircleShape).background(palette[Math.floorMod(seed.hashCode(), palette.size)]),
                contentAlignment = Alignment.Center,
            ) {
                Text(name.trim().take(1).uppercase(), color = Color.White, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.Bold)
            }
        }
        NameBadges.picture(badge)?.let { res ->
            LorroliaPicture(res, size / 4, Modifier.align(Alignment.BottomEnd))
        }
    }
}

/** One profile statistic: the value over its label; [description] is what screen readers announce. */
@Composable
private fun MiniMetric(label: String, value: String, description: String, modifier: Modifier = Modifier) {
    Column(
        modifier.semantics(mergeDescendants = true) { contentDescription = "$description: $label $value" },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = LorroliaColors.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = LorroliaColors.TextSecondary, fontSize = 12.sp)
    }
}

/**
 * The answer's JSON when the request succeeded. Otherwise throws what the search tab tells apart:
 * LockedException for a deleted ID (423), RestException with the status for any other answer, and
 * an IOException when the server was not reached.
 */
private fun RestResult.body(): JSONObject? = when {
    ok -> json
    networkFailed -> throw IOException(errorMessage)
    status == 423 -> throw LockedException(errorMessage)
    else -> throw RestException(status, errorMessage)
}

/** The error's own message, or a fixed text when it has none. */
private fun friendlyErrorText(e: Throwable): String =
    e.message?.takeIf { it.isNotBlank() } ?: "Не удалось выполнить поиск"
