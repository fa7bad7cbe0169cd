/*
 * Shows the profile of another user, or of the signed-in user, from a JSON object held in
 * PeopleState, and loads it through LocalLorroliaRest. The loaded object goes back up as
 * PeopleAction.ProfileLoaded, and the screen only reads state.profile. A LaunchedEffect keyed on
 * the state error, the resolved user id and a local retry counter does the loading. The friend,
 * thanks and block actions call the REST client in a coroutine and share one in-flight flag that
 * disables their buttons. On success they bump the retry counter so the effect reloads the
 * profile. Chat, report, refresh and back navigation go to the caller through callbacks.
 */
package ru.lorrolia.app.feature.people

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LocalLorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.core.ui.components.LorroliaCard
import ru.lorrolia.app.core.ui.components.LorroliaLoading
import ru.lorrolia.app.core.ui.components.LorroliaMessage
import ru.lorrolia.app.core.ui.components.LorroliaScreen
import ru.lorrolia.app.feature.sparks.SparksGiftShelf
import ru.lorrolia.app.feature.sparks.SparksName

@Composable
fun UserProfileScreen(
  state: PeopleState,
  me: String?,
  isDatingFlow: Boolean,
  onAction: (PeopleAction) -> Unit,
  onRetry: () -> Unit,
  onMessage: (String?, String?) -> Unit,
  onOpenChat: (String, String, String?) -> Unit,
) {
  val profile = state.profile
  // Prefers the non-blank id inside the loaded profile and falls back to the id the state was
  // asked to show. Before the first load, only state.profileUserId can supply it.
  val userId = str(profile, "userInternalId")?.takeIf { it.isNotBlank() } ?: state.profileUserId
  // A null me never equals a String id, so a missing session always counts as another user's
  // profile.
  val isSelf = userId == me
  val scope = rememberCoroutineScope()
  val rest = LocalLorroliaRest.current
  val context = LocalContext.current
  val imageLoader = rest.imageLoader
  val clipboard = LocalClipboardManager.current
  // Counts retries and successful actions. Raising it restarts the loading effect, because it is
  // one of the effect's keys.
  val retryCounter = remember { mutableIntStateOf(0) }
  // One flag shared by the accept, send, thanks and block actions. While any one request is
  // running, all of their buttons are disabled, so two calls cannot overlap from this screen.
  val friendRequestPending = remember { mutableStateOf(false) }
  var showBlockDialog by remember { mutableStateOf(false) }

  // Holds only the load failure from this screen's own effect, kept apart from state.error. It is
  // cleared at the start of every fetch.
  var profileError by remember { mutableStateOf<String?>(null) }

  // Reruns whenever the state error, the resolved id or the retry counter changes. A key change
  // cancels the fetch still running.
  LaunchedEffect(state.error, userId, retryCounter.intValue) {
    // With no state error it always fetches. With an error it fetches only when four things hold:
    // the error is not matched by isLorroliaDiagnostic, the id is non-blank, the counter is above
    // zero and the loaded profile's id differs from userId. For example, an error with the counter
    // still at 0 shows whatever is on screen without a request.
    val shouldFetch = state.error == null || (
      !isLorroliaDiagnostic(state.error) &&
        userId.isNotBlank() &&
        retryCounter.intValue > 0 &&
        str(state.profile, "userInternalId") != userId
    )
    if (!shouldFetch) return@LaunchedEffect
    profileError = null
    try {
      // isSelf was taken from the first composition values, so the signed-in user's profile goes
      // through loadMyProfile and every other id through loadUserProfile.
      val envelope = if (isSelf) rest.loadMyProfile() else rest.loadUserProfile(userId)
      // Unwraps a "data" object when the response has one; otherwise the whole response is treated
      // as the profile.
      val data = envelope.optJSONObject("data") ?: envelope
      // The profile is not stored locally; it reaches the screen only after the caller puts it
      // into state.profile.
      onAction(PeopleAction.ProfileLoaded(data, userId))
    } catch (e: CancellationException) {
      // Rethrown so that a cancelled fetch, after a key change or on leaving the screen, ends the
      // coroutine instead of showing up as a load error.
      throw e
    } catch (e: Exception) {
      // Falls back to a fixed text when the exception carries no message.
      profileError = e.message ?: "Не удалось загрузить профиль"
    }
  }

  LorroliaScreen(
    title = if (isSelf) "Профиль" else "Пользователь",
    onBack = { onAction(PeopleAction.BackRequested) },
  ) {
    when {
      // The error message replaces the content only while nothing has been loaded. If a reload
      // fails after a profile arrived, the old profile stays on screen and the message is not
      // shown.
      profileError != null && profile == null ->
        LorroliaMessage(
          profileError!!,
          onRetry = { retryCounter.intValue += 1 },
        )
      // Shown while there is no profile and no local error, including while the first fetch is
      // running.
      profile == null -> LorroliaLoading()
      else -> {
        // Идентификатор из самого профиля, иначе запрошенный.
        val profileUserId = profile.optString("userInternalId").ifBlank { userId }
        // Recomputed from the loaded profile and shadows the outer isSelf, so the buttons below
        // follow the id the server returned rather than the id requested.
        val isSelf = profileUserId == me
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
              color = LorroliaColors.textSecondary,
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
              color = if (profile.optBoolean("online")) Color(0xFF3DDC84) else LorroliaColors.textSecondary,
              fontSize = 13.sp,
            )
          }

          str(profile, "statusMessage")?.let {
            Text(it, color = LorroliaColors.textSecondary, fontSize = 14.sp)
          }

          // The chat, friend and report controls appear only for other users; the signed-in user
          // sees only a refresh button.
          if (!isSelf) {
            Row(
              horizontalArrangement = Arrangement.spacedBy(8.dp),
              modifier = Modifier.fillMaxWidth(),
            ) {
              Button(
                onClick = { onOpenChat(profileUserId, personName(profile), str(profile, "avatarKey")) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = LorroliaColors.primary),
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
                      friendRequestPending.value = true
                      scope.launch {
                        try {
                          rest.acceptFriendRequest(profileUserId)
                          Toast.makeText(context, "Заявка принята", Toast.LENGTH_SHORT).show()
                          // After a successful accept, raising the counter reloads the profile so
                          // the button switches to match the new friendship state.
                          retryCounter.intValue += 1
                        } catch (e: CancellationException) {
                          throw e
                        } catch (e: Exception) {
                          Toast.makeText(context, e.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                        } finally {
                          // Clears the shared flag on success, failure and cancellation alike.
                          friendRequestPending.value = false
                        }
                      }
                    },
                    enabled = !friendRequestPending.value,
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
                      friendRequestPending.value = true
                      scope.launch {
                        try {
                          rest.sendFriendRequest(profileUserId)
                          Toast.makeText(context, "Заявка отправлена", Toast.LENGTH_SHORT).show()
                          // Reloads so the button shows the outgoing request instead of offering
                          // to send again.
                          retryCounter.intValue += 1
                        } catch (e: CancellationException) {
                          throw e
                        } catch (e: Exception) {
                          Toast.makeText(context, e.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                        } finally {
                          friendRequestPending.value = false
                        }
                      }
                    },
                    enabled = !friendRequestPending.value && profile.optBoolean("canSendFriendRequest", true),
                    modifier = Modifier.weight(1f),
                  ) {
                    Text("В друзья")
                  }
              }
            }
            str(profile, "friendRequestHint")?.let {
              Text(it, color = LorroliaColors.textSecondary, fontSize = 12.sp)
            }
            OutlinedButton(
              onClick = {
                onMessage(
                  null,
                  "Жалоба на пользователя ${personName(profile)} ($profileUserId).",
                )
              },
              modifier = Modifier.fillMaxWidth(),
            ) {
              Text("Пожаловаться")
            }
          } else {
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
                Text("О себе", color = LorroliaColors.textPrimary, fontWeight = FontWeight.Bold)
                Text(bio, color = LorroliaColors.textSecondary, fontSize = 14.sp)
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

              Text("Репутация", color = LorroliaColors.textPrimary, fontWeight = FontWeight.Bold)

              // Drops missing or blank title and band labels and joins the rest with " · ". When
              // nothing is left it shows "Новый участник"; for example, a title of "A" with a
              // blank band gives "A".
              Text(
                listOfNotNull(
                  str(reputation, "titleLabel"),
                  str(reputation, "bandLabel"),
                ).filter { it.isNotBlank() }.ifEmpty { listOf("Новый участник") }.joinToString(" · "),
                color = LorroliaColors.primary,
              )

              str(reputation, "beltLabel")?.let { belt ->
                val stripes = reputation?.optInt("coloredStripes") ?: 0
                Text(
                  if (stripes > 0) "$belt · резоны: $stripes" else belt,
                  color = LorroliaColors.textSecondary,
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
                  color = LorroliaColors.textSecondary,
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
                color = LorroliaColors.textSecondary,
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
                Text("Балл: $score (делам $worked + людям $socials)", color = LorroliaColors.textSecondary, fontSize = 13.sp)
              }

              if (kpi != null) {
                // The rate is an integer percent, or a dash when the key is missing.
                val rate = if (kpi.has("rate")) "${kpi.optInt("rate")}%" else "—"
                Text(
                  "Не прогуливаю (${str(kpi, "month") ?: ""}): $rate${str(kpi, "band")?.let { " · $it" } ?: ""}",
                  color = LorroliaColors.textSecondary,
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
                  color = LorroliaColors.textSecondary,
                  fontSize = 13.sp,
                )
              }

              if (goals.isNotEmpty()) {
                Text("Цели: ", color = LorroliaColors.textSecondary, fontSize = 13.sp)
                // At most three goals are listed. Each grade is rounded to a whole number, so 87.6
                // reads "88%".
                goals.take(3).forEach { goal ->
                  val grade = if (goal.has("grade")) "%.0f".format(goal.optDouble("grade")) else "—"
                  Text(
                    "Ежедневно ${str(goal, "title") ?: ""}: $grade%",
                    color = LorroliaColors.textSecondary,
                    fontSize = 12.sp,
                  )
                }
              }

              if (!isSelf) {
                // Uses the same in-flight flag as the friend buttons, so thanks stays disabled
                // while any other action is running, and the reverse.
                TextButton(
                  onClick = {
                    friendRequestPending.value = true
                    scope.launch {
                      try {
                        rest.sendThanks(profileUserId)
                        Toast.makeText(context, "Спасибо отправлено", Toast.LENGTH_SHORT).show()
                        // Reloads after thanks so the counters above show the new values.
                        retryCounter.intValue += 1
                      } catch (e: CancellationException) {
                        throw e
                      } catch (e: Exception) {
                        Toast.makeText(context, e.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                      } finally {
                        friendRequestPending.value = false
                      }
                    }
                  },
                  enabled = !friendRequestPending.value,
                ) {
                  Text("Сказать спасибо")
                }
              }

              Text(
                "Архив конфликтов доступен только руководителям. Обычный сотрудник видит лишь свой уровень, бейджи и результат конкретного спора.",
                color = LorroliaColors.textTertiary,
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
                Text("Соцсети", color = LorroliaColors.textPrimary, fontWeight = FontWeight.Bold)
                links.forEach { link ->
                  val label = str(link, "label") ?: str(link, "platform")
                  val url = str(link, "url")
                  if (label != null || url != null) {
                    Text(
                      (label ?: "Ссылка") + (url?.let { "  $it" } ?: ""),
                      color = LorroliaColors.textSecondary,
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
              Text("Заблокировать", color = LorroliaColors.danger)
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
                    friendRequestPending.value = true
                    scope.launch {
                      try {
                        rest.blockUser(profileUserId)
                        Toast.makeText(context, "Пользователь заблокирован", Toast.LENGTH_SHORT).show()
                        // The dialog closes only after a successful block; on failure it stays
                        // open next to the error toast.
                        showBlockDialog = false
                        // Reloads the profile once the block succeeds.
                        retryCounter.intValue += 1
                      } catch (e: CancellationException) {
                        throw e
                      } catch (e: Exception) {
                        Toast.makeText(context, e.message ?: "Ошибка", Toast.LENGTH_SHORT).show()
                      } finally {
                        friendRequestPending.value = false
                      }
                    }
                  },
                  enabled = !friendRequestPending.value,
                ) { Text("Заблокировать", color = LorroliaColors.danger) }
              }
            },
          )
        }
      }
    }
  }
}
