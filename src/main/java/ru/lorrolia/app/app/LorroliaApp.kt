/*
 * Root composable that chooses a screen tree from the session view model's state. While
 * bootstrapping it shows a blank background, and on a bootstrap failure it shows an error screen
 * that can also offer offline music. Signed out, it shows the auth navigation graph; signed in,
 * the main graph. The signed-in branch adds extras around navigation: a voice mini-bar above the
 * content, a one-to-one call overlay or mini-bar, and an invite dialog fed by deep links. A
 * per-user effect requests notification permission, starts notifications and syncs the chat
 * background. The crash host and update prompt come last in the same Box, so they draw above every
 * state.
 */
package ru.lorrolia.app.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.filterNotNull
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.app.navigation.DeepLinks
import ru.lorrolia.app.app.navigation.LorroliaDestination
import ru.lorrolia.app.app.navigation.LorroliaNavHost
import ru.lorrolia.app.core.debug.LorroliaLastCrashHost
import ru.lorrolia.app.core.debug.LorroliaStartupTiming
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.ui.components.LorroliaPrimaryButton
import ru.lorrolia.app.core.update.AppUpdatePrompt
import ru.lorrolia.app.feature.advanced.voice.VoiceMiniBar
import ru.lorrolia.app.feature.auth.components.AuthScreenBackground
import ru.lorrolia.app.feature.auth.components.LorroliaAuthLogo
import ru.lorrolia.app.feature.calls.DmCallMiniBar
import ru.lorrolia.app.feature.calls.DmCallOverlay
import ru.lorrolia.app.feature.calls.DmCallPhase
import ru.lorrolia.app.feature.chat.ChatBackgrounds
import ru.lorrolia.app.feature.messages.InviteDialog
import ru.lorrolia.app.feature.music.MusicScreen
import ru.lorrolia.app.R

/**
 * Owns the whole session UI; leaving a branch of the state switch discards everything remembered
 * inside it, including that branch's nav controller.
 */
@Composable
fun LorroliaApp() {
  val ctx = LocalContext.current
  // The cast throws if the application object is not a LorroliaApplication.
  val app = ctx.applicationContext as LorroliaApplication
  // This sits in the composable body, so it runs on every recomposition of LorroliaApp, not only
  // at first launch.
  LorroliaStartupTiming.markAppStart()
  val authRepository = app.authRepository
  // viewModel() calls the factory only when no instance exists yet for this owner, so the
  // callbacks captured on first composition are the ones kept; remember(app) keeps the lambdas
  // stable between recompositions.
  val sessionViewModel: SessionViewModel =
    viewModel(
      factory =
        SessionViewModel.Factory(
          authRepository,
          onAuthenticatedSideEffect =
            remember(app) {
              { user -> app.ensureE2eeInBackground(user.userInternalId) }
            },
          onLogoutSideEffect =
            remember(app) {
              { app.onLogoutClearE2eeRuntime() }
            },
        ),
    )

  // Collection pauses while the lifecycle is below STARTED, so state changes made in the
  // background appear on return.
  val uiState by sessionViewModel.state.collectAsStateWithLifecycle()

  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    when (val s = uiState) {
    SessionUiState.Bootstrapping ->
      BootstrapLoadingScreen()

    is SessionUiState.BootstrapError -> {
      // «Слушать сохранённую музыку» — без сервера. Поэтому даём её только когда сбой НЕ по
      // авторизации (authMessage == null).
      var musicOpen by remember { mutableStateOf(false) }
      // Unkeyed remember computes this once per entry into the error branch; a new error arriving
      // without leaving the branch does not recompute it.
      val offlineLibrary =
        remember { if (s.authMessage == null) app.offlineMusicLibrary() else null }
      // musicOpen can only become true through onPlayMusic, which exists only when a library was
      // found; both checks keep the screen from opening without one.
      if (musicOpen && offlineLibrary != null) {
        MusicScreen(
          library = offlineLibrary,
          okHttp = app.authenticatedOkHttp,
          imageLoader = app.imageLoader,
          onBack = { musicOpen = false },
        )
      } else {
        // Retry appears only for non-auth failures; for an auth failure the user can only go to
        // auth, which receives the auth message.
        BootstrapErrorScreen(
          message = s.message,
          showRetry = s.authMessage == null,
          onRetry = { sessionViewModel.bootstrap() },
          onToAuth = { sessionViewModel.continueToAuth(s.authMessage) },
          onPlayMusic = offlineLibrary?.let { { musicOpen = true } },
        )
      }
    }

    SessionUiState.Unauthenticated -> {
      val navController = rememberNavController()
      // remember makes the consume call run once when this branch is entered, not on every
      // recomposition.
      val pendingAuthMessage = remember { sessionViewModel.consumePendingAuthMessage() }
      // A message such as "Session expired" starts at Login so it can be shown; null or
      // whitespace-only text like "  " starts at Welcome.
      val authFlow =
        if (pendingAuthMessage != null && pendingAuthMessage.isNotBlank()) {
          LorroliaDestination.Login
        } else {
          LorroliaDestination.Welcome
        }
      LorroliaNavHost(
        navController = navController,
        authRepository = app.authRepository,
        startDestination = authFlow,
        authenticatedUser = null,
        authErrorMessage = pendingAuthMessage,
        onAuthenticated = { user -> sessionViewModel.onAuthenticated(user) },
        onLogout = { sessionViewModel.logout() },
      )
    }

    is SessionUiState.Authenticated -> {
      // Logged on every recomposition of the signed-in branch, not just the first.
      LorroliaStartupTiming.log("session_authenticated_ui")
      val navController = rememberNavController()
      val voiceHost = app.voiceSessionHost
      val voiceState by voiceHost.active.collectAsStateWithLifecycle()
      val backStack by navController.currentBackStackEntryAsState()
      // Мини-бар не показываем на экране advanced voice.
      val activeVoice =
        voiceState?.takeIf {
          // "!= true" also covers an empty back stack: with no entry, hasRoute yields null and the
          // mini-bar is shown.
          backStack?.destination?.hasRoute<LorroliaDestination.AdvancedVoiceTopic>() != true
        }
      Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        if (activeVoice != null) {
          val nav = navController
          // Keyed on the session, so a new voice session gets a lambda with its own ids;
          // launchSingleTop stops a second copy of the voice screen stacking when it is already on
          // top.
          val onOpenVoice =
            remember(nav, activeVoice) {
              {
                nav.navigate(
                  LorroliaDestination.AdvancedVoiceTopic(
                    activeVoice.chatId,
                    activeVoice.topicId,
                    activeVoice.topicTitle,
                    activeVoice.groupTitle,
                  ),
                ) { launchSingleTop = true }
              }
            }
          val onLeaveVoice = remember(app) { { app.voiceSessionHost.leaveCurrent() } }
          VoiceMiniBar(
            session = activeVoice,
            onOpen = onOpenVoice,
            onLeave = onLeaveVoice,
          )
        }
        // weight(1f) gives the navigation host all height below the mini-bar; when the bar is
        // shown, status-bar insets are marked consumed so screens below do not pad for a status
        // bar the bar already covers.
        Box(
          Modifier
            .weight(1f)
            .then(
              if (activeVoice != null) {
                Modifier.consumeWindowInsets(WindowInsets.statusBars)
              } else {
                Modifier
              },
            ),
          contentAlignment = Alignment.TopStart,
        ) {
          LorroliaNavHost(
            navController = navController,
            authRepository = app.authRepository,
            startDestination = LorroliaDestination.Dialogs,
            authenticatedUser = s.user,
            authErrorMessage = null,
            onAuthenticated = { user -> sessionViewModel.onAuthenticated(user) },
            onLogout = { sessionViewModel.logout() },
          )
        }
      }
      // Rebuilt only when the user id changes; a later change to isPremium alone does not create a
      // new manager. The result may be null, which disables call UI below.
      val dmCall =
        remember(s.user.userInternalId) {
          app.dmCallManager(s.user.userInternalId, s.user.isPremium)
        }
      // Результат запроса разрешения не используется.
      val notifPermLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
      // Keyed on the user id, so this runs once per signed-in user and restarts if the id changes.
      LaunchedEffect(s.user.userInternalId) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); older
        // versions skip the request.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
          if (
            androidx.core.content.ContextCompat.checkSelfPermission(app, android.Manifest.permission.POST_NOTIFICATIONS)
              != android.content.pm.PackageManager.PERMISSION_GRANTED
          ) {
            try {
              // launch does not wait for the user's answer, so notifications start while the
              // dialog may still be open.
              notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            } catch (_: Throwable) {
              // Запрос не удался — уведомления запускаем без него.
            }
          }
        }
        app.startNotifications(s.user.userInternalId, dmCall)
        // The account's chat background, chosen on any of the user's devices.
        app.rest.get("me").json?.optJSONObject("user")?.let { ChatBackgrounds.sync(app, it) }
      }
      // Токен инвайта из диплинка; пока он есть, поверх навигации показывается диалог.
      val inviteTokenState = remember { mutableStateOf<String?>(null) }
      var inviteToken by inviteTokenState
      // Local copy so the nullable delegated value can be smart-cast for the dialog.
      val token = inviteToken
      if (token != null) {
        InviteDialog(
          token = token,
          rest = app.rest,
          onDismiss = { inviteToken = null },
          onOpenChannel = { id, title ->
            navController.navigate(LorroliaDestination.Channel(id, title))
          },
          onOpenGroup = { id, title, advanced ->
            navController.navigate(
              if (advanced) LorroliaDestination.AdvancedChatTopics(id, title)
              else LorroliaDestination.GroupChat(id, title),
            )
          },
        )
      }
      LaunchedEffect(s.user.userInternalId) {
        // The collector receives the MutableState itself, not its value, so an invite deep link
        // can set the token and make the dialog above appear.
        DeepLinks.pending.filterNotNull().collect(DeepLinkCollector(app, navController, dmCall, inviteTokenState))
      }
      if (dmCall != null) {
        val call by dmCall.ui.collectAsStateWithLifecycle()
        // Звонок 1:1 поверх навигации; свёрнутый — мини-бар, тап разворачивает обратно.
        var minimized by remember { mutableStateOf(false) }
        // Only these three phases count as an active call that can be minimized.
        val inCall =
          call.phase == DmCallPhase.Outgoing ||
            call.phase == DmCallPhase.Connecting ||
            call.phase == DmCallPhase.Connected
        // Звонок завершён — сбрасываем свёрнутость для следующего.
        androidx.compose.runtime.LaunchedEffect(inCall) {
          // Resetting on end means the next call opens expanded, even if the previous one ended
          // minimized.
          if (!inCall) minimized = false
        }
        when {
          // Idle draws nothing, so neither overlay nor mini-bar takes input.
          call.phase == DmCallPhase.Idle -> Unit
          // Any phase other than Idle that is not one of the three in-call ones falls to the
          // overlay with onMinimize null, so it cannot be collapsed.
          minimized && inCall ->
            DmCallMiniBar(
              ui = call,
              onExpand = { minimized = false },
              onHangUp = { dmCall.hangUp() },
            )
          else ->
            DmCallOverlay(
              manager = dmCall,
              ui = call,
              imageLoader = app.imageLoader,
              onMinimize = if (inCall) ({ minimized = true }) else null,
            )
        }
      }
    }
    }
    // Placed after the session content in the same Box, so both draw on top of whatever state is
    // shown.
    LorroliaLastCrashHost()
    AppUpdatePrompt()
  }
}

/**
 * Shows only the auth background with empty content while the session bootstraps.
 */
@Composable
private fun BootstrapLoadingScreen() {
  AuthScreenBackground {}
}

/**
 * Stacks logo, message and buttons centred; a null onPlayMusic hides the offline-music button.
 */
@Composable
private fun BootstrapErrorScreen(
  message: String,
  showRetry: Boolean,
  onRetry: () -> Unit,
  onToAuth: () -> Unit,
  onPlayMusic: (() -> Unit)? = null,
) {
  AuthScreenBackground {
    Box(
      Modifier
        .fillMaxSize()
        .padding(24.dp),
      contentAlignment = Alignment.Center,
    ) {
      Column(
        Modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        LorroliaAuthLogo(logoWidth = 132.dp)
        Spacer(Modifier.height(16.dp))
        Text(
          text = message,
          style = MaterialTheme.typography.bodyLarge,
          color = LorroliaColors.TextSecondary,
          textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        if (showRetry) {
          LorroliaPrimaryButton(text = stringResource(R.string.bootstrap_retry), onClick = onRetry)
          Spacer(Modifier.height(12.dp))
        }
        if (onPlayMusic != null) {
          LorroliaPrimaryButton(text = "Слушать сохранённую музыку", onClick = onPlayMusic)
          Spacer(Modifier.height(12.dp))
        }
        // Always shown, so every error screen keeps a way to reach sign-in.
        LorroliaPrimaryButton(text = stringResource(R.string.bootstrap_to_auth), onClick = onToAuth)
      }
    }
  }
}
