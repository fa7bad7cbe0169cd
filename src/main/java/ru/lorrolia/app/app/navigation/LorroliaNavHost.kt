/*
 * Wires every typed LorroliaDestination route into a Compose Navigation graph and connects each
 * screen to its services, view model and navigation actions. LorroliaNavHost keeps the
 * application's signed-in id in step with the current AuthUser, claims Sparks rewards once per
 * signed-in account and moves a newly authenticated user onto Dialogs, then hands its
 * NavGraphBuilder to buildLorroliaNavGraph. Each destination reads its arguments with toRoute,
 * takes shared services from LorroliaApplication, creates a keyed view model through a factory
 * where it needs one, and passes the screen its collected state plus callbacks that either forward
 * to the view model or navigate. Destinations that need a session check the AuthUser first and,
 * when it is null, run their leave callback once from a LaunchedEffect and return before building
 * anything. Services that may be unavailable are read inside runCatching, so a throwing getter
 * becomes null instead of failing the whole destination.
 */
package ru.lorrolia.app.app.navigation

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.lorrolia.app.BuildConfig
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.debug.LorroliaStartupTiming
import ru.lorrolia.app.data.auth.AuthRepository
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.data.realtime.GroupDialogsRealtimePatch
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.feature.advanced.AdvancedTopicsScreen
import ru.lorrolia.app.feature.advanced.AdvancedTopicsUiState
import ru.lorrolia.app.feature.advanced.AdvancedTopicsViewModel
import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceSessionManager
import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceSessionUi
import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicScreen
import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel
import ru.lorrolia.app.feature.auth.AuthLoginScreen
import ru.lorrolia.app.feature.auth.AuthWelcomeScreen
import ru.lorrolia.app.feature.channels.ChannelManageScreen
import ru.lorrolia.app.feature.channels.ChannelScreen
import ru.lorrolia.app.feature.channels.DiscoverScreen
import ru.lorrolia.app.feature.chat.ChatPlaceholderScreen
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.AppRuntimeAuditLog
import ru.lorrolia.app.feature.dialogs.DialogListItem
import ru.lorrolia.app.feature.dialogs.DialogsScreen
import ru.lorrolia.app.feature.dialogs.DialogsUiState
import ru.lorrolia.app.feature.dialogs.DialogsViewModel
import ru.lorrolia.app.feature.dialogs.syncDiagnosticsRecorder
import ru.lorrolia.app.feature.dm.DmChatScreen
import ru.lorrolia.app.feature.dm.DmChatUiState
import ru.lorrolia.app.feature.dm.DmChatViewModel
import ru.lorrolia.app.feature.dm.DmImageViewerSource
import ru.lorrolia.app.feature.dm.DmImageViewerState
import ru.lorrolia.app.feature.e2ee.HistoryTransferScreen
import ru.lorrolia.app.feature.e2ee.HistoryTransferUiState
import ru.lorrolia.app.feature.e2ee.HistoryTransferViewModel
import ru.lorrolia.app.feature.groupchat.GroupChatScreen
import ru.lorrolia.app.feature.groupchat.GroupChatUiState
import ru.lorrolia.app.feature.groupchat.GroupChatViewModel
import ru.lorrolia.app.feature.groupmanage.GroupInfoScreen
import ru.lorrolia.app.feature.messages.ChatMediaScreen
import ru.lorrolia.app.feature.music.MusicScreen
import ru.lorrolia.app.feature.people.PeopleScreen
import ru.lorrolia.app.feature.people.UserProfileScreen
import ru.lorrolia.app.feature.recovery.PasswordRecoveryScreen
import ru.lorrolia.app.feature.registration.RegistrationScreen
import ru.lorrolia.app.feature.settings.SettingsScreen
import ru.lorrolia.app.feature.sparks.Sparks
import ru.lorrolia.app.feature.sparks.SparksShopScreen

/**
 * Root composable of the navigation graph. The caller owns navController, the start route and the
 * auth callbacks; this function only reacts to the user value it is given. startDestination is
 * typed Any because it is one of the serializable LorroliaDestination objects rather than a string
 * route. onSessionInvalid defaults to onLogout, so an expired session and an explicit logout take
 * the same path unless the caller passes two different handlers.
 */
@Composable
fun LorroliaNavHost(
    navController: NavHostController,
    authRepository: AuthRepository,
    startDestination: Any,
    authenticatedUser: AuthUser?,
    authErrorMessage: String?,
    onAuthenticated: (AuthUser) -> Unit,
    onLogout: () -> Unit,
    onSessionInvalid: () -> Unit = onLogout,
    modifier: Modifier = Modifier,
) {
    // Requires the app's Application class to be LorroliaApplication, otherwise this cast throws.
    val application = LocalContext.current.applicationContext as LorroliaApplication
    // Keyed on the whole AuthUser, so any change to it rewrites signedInUserId, including
    // sign-out, after which the application holds null.
    LaunchedEffect(authenticatedUser) {
        application.signedInUserId = authenticatedUser?.userInternalId
    }
    // Keyed only on the id, so rewards are claimed once per account that signs in and not again
    // when other user fields change. Switching from account A to account B claims for B, while
    // signing out makes the key null and the body skips the call.
    LaunchedEffect(authenticatedUser?.userInternalId) {
        if (authenticatedUser != null) {
            Sparks.claimRewards(application.rest)
        }
    }
    // Once signed in, jump to the dialogs screen and clear the back stack
    LaunchedEffect(authenticatedUser, startDestination) {
        if (authenticatedUser != null) {
            // Logged every time this effect runs with a signed-in user, including when the start
            // route is already Dialogs and no navigation follows.
            LorroliaStartupTiming.log("time_to_authenticated_destination_ms")
            // Skipped when the graph already starts at Dialogs, so a user who is signed in at
            // launch is not navigated a second time onto the same screen.
            if (startDestination != LorroliaDestination.Dialogs) {
                navController.navigate(LorroliaDestination.Dialogs) {
                    // popUpTo(0) with inclusive is the usual way to empty the entire back stack
                    // before pushing, so after sign-in Back from Dialogs cannot return to Welcome,
                    // Login or Register.
                    popUpTo(0) {
                        inclusive = true
                    }
                    launchSingleTop = true
                }
            }
        }
    }

    // The graph's start route comes straight from the caller; moving a user who signs in while on
    // an auth screen is done by the LaunchedEffect above, not by the graph.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier,
    ) {
        // Passing this hands the NavHost's NavGraphBuilder receiver to the registration function,
        // which applies every composable<...> call to it through with(builder). The user and the
        // error message travel as plain values into the destination lambdas.
        buildLorroliaNavGraph(
            controller = navController,
            repository = authRepository,
            onAuthenticated = onAuthenticated,
            authErrorMessage = authErrorMessage,
            application = application,
            user = authenticatedUser,
            onSessionInvalid = onSessionInvalid,
            onLogout = onLogout,
            builder = this,
        )
    }
}

// Registers the app's destinations on the NavGraphBuilder and wires each screen
// to its navigation actions.
internal fun buildLorroliaNavGraph(
    controller: NavHostController,
    repository: AuthRepository,
    onAuthenticated: (AuthUser) -> Unit,
    authErrorMessage: String?,
    application: LorroliaApplication,
    user: AuthUser?,
    onSessionInvalid: () -> Unit,
    onLogout: () -> Unit,
    builder: NavGraphBuilder,
) = with(builder) {
    // Local alias so the destination lambdas below use the same navController name as the helper
    // functions further down.
    val navController = controller
    // Both buttons use launchSingleTop, so a repeated tap while the target is already on top does
    // not push a second Login or Register entry.
    composable<LorroliaDestination.Welcome> {
        AuthWelcomeScreen(
            onLogin = { navController.navigate(LorroliaDestination.Login) { launchSingleTop = true } },
            onRegister = { navController.navigate(LorroliaDestination.Register) { launchSingleTop = true } },
        )
    }
    // A server message that sent the user back to sign-in is shown on the login form.
    composable<LorroliaDestination.Login> {
        // Back from login pops when popBackStack reports success and navigates to Welcome
        // otherwise; register and forgot-password are pushed on top of Login with launchSingleTop.
        AuthLoginScreen(
            authRepository = repository,
            onBackToWelcome = { navController.navigateToWelcomeOrPop() },
            onOpenRegister = { navController.navigateToRegister() },
            onOpenForgotPassword = { navController.navigateToForgotPassword() },
            onAuthenticated = onAuthenticated,
            initialErrorMessage = authErrorMessage,
        )
    }
    // Password recovery and registration take the auth repository directly; their back actions
    // fall back to Login and Welcome respectively when nothing could be popped.
    composable<LorroliaDestination.ForgotPassword> { entry ->
        PasswordRecoveryDestination(repository, navController, entry)
    }
    composable<LorroliaDestination.Register> { entry ->
        RegistrationDestination(repository, navController, onAuthenticated, entry)
    }
    // onSessionInvalid is handed in as onRetry, and DialogsDestination passes it on as the view
    // model's onSessionInvalid, so an invalid session detected by the chat list reaches the
    // caller's handler.
    composable<LorroliaDestination.Dialogs> {
        DialogsDestination(
            application = application,
            user = user,
            onRetry = onSessionInvalid,
            controller = navController,
            onLogout = onLogout,
        )
    }
    // The peer and title come from the route arguments.
    composable<LorroliaDestination.DmChat> { entry ->
        dmChatDestination(user, onSessionInvalid, application, navController, entry)
    }
    // Registers the AdvancedChatTopics composable itself, so unlike the entries around it this
    // call is made on the builder rather than wrapped in composable<...> here.
    advancedChatTopicsEntry(user, onSessionInvalid, application, navController)
    // onSessionInvalid arrives in AdvancedVoiceTopicContent as its onBack parameter, which only
    // runs when no user is signed in; the screen's own back button goes through the view model
    // instead.
    composable<LorroliaDestination.AdvancedVoiceTopic> { entry ->
        AdvancedVoiceTopicContent(user, navController, application, this, onSessionInvalid, entry)
    }
    // The group id is read from the typed route. GroupChat is the destination that Dialogs and
    // AdvancedChatTopics open.
    composable<LorroliaDestination.GroupChat> { entry ->
        GroupChatDestination(user, onSessionInvalid, application, navController, this, entry)
    }
    // The destination composables receive this, the AnimatedContentScope of the composable lambda,
    // together with the back stack entry they read their route from.
    composable<LorroliaDestination.Discover> { entry ->
        discoverDestination(application, navController, this, entry)
    }
    // A Channel opened without a signed-in user just pops itself through this lambda instead of
    // reporting an invalid session.
    composable<LorroliaDestination.Channel> { entry ->
        channelDestination(user, { navController.popBackStack() }, application, navController, this, entry)
    }
    composable<LorroliaDestination.ChannelManage> { entry ->
        channelManageDestination(application, navController, this, entry)
    }
    // ChatMedia is pushed from GroupInfo's media action and is shown without a user check.
    composable<LorroliaDestination.ChatMedia> { entry ->
        chatMediaDestination(application, navController, this, entry)
    }
    // GroupInfo takes onSessionInvalid as its unauthorized callback, run once when the user is
    // null.
    composable<LorroliaDestination.GroupInfo> { entry ->
        groupInfoEntry(user, application, navController, onSessionInvalid, this, entry)
    }
    // Music gets no session callback; without a user it composes nothing and stays on the stack.
    composable<LorroliaDestination.Music> { entry ->
        musicEntry(user, application, navController, this, entry)
    }
    // Settings takes onLogout, so a logout from settings runs the same handler the host was given.
    composable<LorroliaDestination.Settings> { entry ->
        settingsEntry(application, navController, user, onLogout, this, entry)
    }
    // People reads its initial tab from the route and is shown without a user check.
    composable<LorroliaDestination.People> { entry ->
        peopleEntry(application, navController, this, entry)
    }
    // Profile, the Sparks shop and history transfer all run onSessionInvalid once when opened with
    // no signed-in user.
    composable<LorroliaDestination.UserProfile> { entry ->
        userProfileDestination(user, onSessionInvalid, application, navController, entry)
    }
    composable<LorroliaDestination.SparksShop> { entry ->
        sparksShopDestination(user, onSessionInvalid, application, navController, entry)
    }
    composable<LorroliaDestination.HistoryTransfer> { entry ->
        historyTransferDestination(user, onSessionInvalid, application, navController, entry)
    }
    // Nothing navigates here yet; the route stays reachable by its typed arguments.
    composable<LorroliaDestination.ChatPlaceholder> { entry ->
        ChatPlaceholderContent(navController, this, entry)
    }
}

// Navigation helpers that move between the welcome, login, registration and password
// recovery destinations, and the composable destinations that use them.

internal fun NavHostController.navigateToWelcomeOrPop() {
    // Pops the current entry when the back stack allows it; only when popBackStack returns false
    // does it navigate to Welcome, with launchSingleTop so Welcome is not pushed twice.
    if (!popBackStack()) {
        navigate(LorroliaDestination.Welcome) { launchSingleTop = true }
    }
}

/**
 * Called from Login; launchSingleTop keeps a repeated tap from stacking a second Register entry.
 */
internal fun NavHostController.navigateToRegister() {
    navigate(LorroliaDestination.Register) { launchSingleTop = true }
}

/**
 * Pushed from Login, so popping the recovery screen normally lands back on Login.
 */
internal fun NavHostController.navigateToForgotPassword() {
    navigate(LorroliaDestination.ForgotPassword) { launchSingleTop = true }
}

/**
 * Same pattern as navigateToWelcomeOrPop with Login as the fallback route; used when leaving
 * password recovery.
 */
internal fun NavHostController.navigateToLoginOrPop() {
    if (!popBackStack()) {
        navigate(LorroliaDestination.Login) { launchSingleTop = true }
    }
}

/**
 * Switches from registration to login without leaving Register behind on the back stack.
 */
internal fun NavHostController.navigateToLoginReplacingWelcome() {
    navigate(LorroliaDestination.Login) {
        // Pops every entry above Welcome while keeping Welcome itself, then pushes Login: a stack
        // of Welcome, Register becomes Welcome, Login, so Back from Login returns to Welcome
        // rather than to Register.
        popUpTo(LorroliaDestination.Welcome) { inclusive = false }
        launchSingleTop = true
    }
}

/**
 * Password recovery screen; its back action prefers popping to the Login entry it was opened from
 * and only navigates to Login when nothing could be popped.
 */
@Composable
private fun AnimatedContentScope.PasswordRecoveryDestination(
    repository: AuthRepository,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    PasswordRecoveryScreen(
        authRepository = repository,
        onBackToLogin = { navController.navigateToLoginOrPop() },
    )
}

/**
 * Registration screen; a successful sign-up hands the new user to the same onAuthenticated
 * callback the login screen uses.
 */
@Composable
private fun AnimatedContentScope.RegistrationDestination(
    repository: AuthRepository,
    navController: NavHostController,
    onAuthenticated: (AuthUser) -> Unit,
    backStackEntry: NavBackStackEntry,
) {
    RegistrationScreen(
        authRepository = repository,
        onBackToWelcome = { navController.navigateToWelcomeOrPop() },
        onOpenLogin = { navController.navigateToLoginReplacingWelcome() },
        onAuthenticated = onAuthenticated,
    )
}

// Applies a DM's optimistic last-message preview to the chat list's ViewModel. With no chat list
// on the back stack there is nothing to update, and the preview is dropped.
private fun applyDmPreview(dialogs: DialogsViewModel?, peerId: String, preview: String, extra: String?) {
    dialogs?.applyOptimisticDirectPreview(peerId, preview, extra)
}

/**
 * Starts an outgoing call through the call manager for the signed-in user's id; when dmCallManager
 * returns null, no call is started. A blank peerTitle falls back to the peer id and a blank avatar
 * key becomes null, so a route with peerId "u7" and an empty title starts a call titled "u7".
 */
private fun startDmCall(app: LorroliaApplication, user: AuthUser, entry: LorroliaDestination.DmChat) {
    app.dmCallManager(user.userInternalId)?.start(
        entry.peerId,
        entry.peerTitle.ifBlank { entry.peerId },
        entry.peerAvatarKey.ifBlank { null },
    )
}

/**
 * Runs fn only when enabled is true; with false it does nothing.
 */
private fun invokeIfEnabled(fn: () -> Unit, enabled: Boolean) {
    if (enabled) fn()
}

/**
 * One back step through popBackStackOnce.
 */
private fun goBack(navController: NavHostController) {
    navController.popBackStackOnce()
}

/**
 * Opens the profile of the DM peer taken from the route, not the profile of the signed-in user.
 */
private fun openUserProfile(navController: NavHostController, entry: LorroliaDestination.DmChat) {
    navController.navigate(LorroliaDestination.UserProfile(entry.peerId))
}

/**
 * Named adapter so the DM screen's onLoadOlder can take a function reference; before and limit are
 * passed to loadOlder unchanged.
 */
private fun DmChatViewModel.loadOlderMessages(
    before: String?,
    limit: Int,
) {
    loadOlder(before, limit)
}

/**
 * Adapter for onEnsureE2eeMedia that forwards the media id to ensureE2eeMedia.
 */
private fun DmChatViewModel.ensureMedia(mediaId: String) {
    ensureE2eeMedia(mediaId)
}

/**
 * Pushes the history transfer screen on top of the current chat.
 */
private fun openHistoryTransfer(navController: NavHostController) {
    navController.navigate(LorroliaDestination.HistoryTransfer)
}

/**
 * If RECORD_AUDIO is already granted, onGranted runs at once. Otherwise this only launches the
 * system permission request; onGranted is not called here, and what happens after the user answers
 * is decided by the launcher's result callback.
 */
private fun requestAudioThenRun(
    app: LorroliaApplication,
    onGranted: () -> Unit,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    if (ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        onGranted()
    } else {
        permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Registers the AdvancedChatTopics destination, a topic list for one group from which text topics
 * open GroupChat and voice topics open AdvancedVoiceTopic. The route's groupId and title are
 * carried into both target routes, and group info is reachable from the same screen.
 */
private fun NavGraphBuilder.advancedChatTopicsEntry(
    user: AuthUser?,
    onSessionExpired: () -> Unit,
    app: LorroliaApplication,
    navController: NavHostController,
) {
    composable<LorroliaDestination.AdvancedChatTopics> { entry ->
        val dest = entry.toRoute<LorroliaDestination.AdvancedChatTopics>()
        // Without a user, onSessionExpired runs once from the effect and return@composable leaves
        // the destination empty.
        if (user == null) {
            LaunchedEffect(Unit) {
                onSessionExpired()
            }
            return@composable
        }
        // The key includes the group id, so each group gets its own topics view model in this
        // entry's store. A blank avatarKey reaches the factory as null, and a realtime client
        // whose getter throws reaches it as null. The factory is only used when no view model
        // exists yet under this key.
        val vm: AdvancedTopicsViewModel = viewModel(
            key = "adv_topics_${dest.groupId}",
            factory = AdvancedTopicsViewModel.Factory(
                dest.groupId,
                dest.title,
                dest.avatarKey.takeIf { it.isNotBlank() },
                app.groupChatRepository,
                runCatching { app.realtimeClient }.getOrNull(),
                onSessionExpired,
            ),
        )
        // Collected with the lifecycle, so state updates stop reaching the screen while the entry
        // is below STARTED.
        val state by vm.state.collectAsStateWithLifecycle()
        // Text topics open GroupChat with the topic title as the screen title, while groupTitle
        // keeps the group's title.
        AdvancedTopicsScreen(
            state = state,
            imageLoader = app.imageLoader,
            myUserId = user.userInternalId,
            onBack = { navController.popBackStackOnce() },
            onJoin = JoinReference(vm),
            onRetry = ReloadReference(vm),
            onQueryChange = QueryChangeReference(vm),
            onConsumeSnack = ConsumeSnackReference(vm),
            onOpenCreateDialog = OpenCreateDialogReference(vm),
            onDismissCreateDialog = DismissCreateDialogReference(vm),
            onCreateTitleChange = CreateTitleChangeReference(vm),
            onCreateVoiceChange = CreateVoiceChangeReference(vm),
            onConfirmCreateTopic = ConfirmCreateTopicReference(vm),
            onRenameTopic = RenameTopicReference(vm),
            onDeleteTopic = DeleteTopicReference(vm),
            onOpenTopic = { topic ->
                navController.navigate(
                    LorroliaDestination.GroupChat(
                        groupId = dest.groupId,
                        title = topic.title,
                        avatarKey = dest.avatarKey,
                        topicId = topic.id,
                        topicTitle = topic.title,
                        groupTitle = dest.title,
                        topicWriteMode = topic.writeMode,
                    ),
                )
            },
            onOpenVoiceTopic = { topic ->
                navController.navigate(
                    LorroliaDestination.AdvancedVoiceTopic(
                        groupId = dest.groupId,
                        topicId = topic.id,
                        topicTitle = topic.title,
                        groupTitle = dest.title,
                    ),
                )
            },
            onOpenInfo = { navController.navigate(LorroliaDestination.GroupInfo(dest.groupId, dest.title)) },
        )
    }
}

// Content of the advanced voice topic destination: reads the route, checks the signed-in user
// and the realtime client, then wires the screen to its view model.
@Suppress("LongMethod")
@Composable
private fun AdvancedVoiceTopicContent(
    user: AuthUser?,
    controller: NavHostController,
    application: LorroliaApplication,
    scope: AnimatedContentScope,
    onBack: () -> Unit,
    entry: NavBackStackEntry,
) {
    // The route is read first; the user and realtime checks below both return before any view
    // model is created.
    val topic = entry.toRoute<LorroliaDestination.AdvancedVoiceTopic>()
    if (user == null) {
        // Without a user, onBack, which buildLorroliaNavGraph fills with onSessionInvalid, runs
        // once.
        LaunchedEffect(Unit) { onBack() }
        return
    }
    // A missing or failing realtime client leaves the destination.
    val realtime = runCatching { application.realtimeClient }.getOrNull()
    // Without a realtime client the destination pops itself once and builds no view model or
    // session.
    if (realtime == null) {
        LaunchedEffect(Unit) { controller.popBackStack() }
        return
    }
    // One view model per group and topic: groupId "g1" with topicId "t2" gives the key
    // "adv_voice_g1_t2", so two voice topics of the same group do not share a session view model.
    val sessionKey = "adv_voice_${topic.groupId}_${topic.topicId}"
    val voiceSessionHost = application.voiceSessionHost
    // A remembered lambda rather than a manager: no session manager is built here; one is obtained
    // through voiceSessionHost only when the view model invokes obtainManager.
    val obtainManager = rememberSessionAction(
        application = application,
        topic = topic,
        user = user,
        client = realtime,
        scope = scope,
    )
    // A new Factory is built on every composition, but viewModel only uses it when no model exists
    // under sessionKey, so changed titles do not reach an existing view model. A blank topic title
    // becomes the fixed fallback title and a blank group title becomes the group id;
    // createAdvancedVoiceSessionManager applies the same two fallbacks.
    val factory =
        AdvancedVoiceTopicViewModel.Factory(
            host = voiceSessionHost,
            obtainManager = obtainManager,
            chatId = topic.groupId,
            topicId = topic.topicId,
            topicTitle = topic.topicTitle.ifBlank { "Голосовой канал" },
            groupTitle = topic.groupTitle.ifBlank { topic.groupId },
        )
    val model = viewModel<AdvancedVoiceTopicViewModel>(key = sessionKey, factory = factory)

    // Keyed on Unit, so the visibility flag is set once when the destination enters composition,
    // and the returned RoomScreenVisibleDisposable runs its dispose when the destination leaves
    // composition.
    DisposableEffect(Unit) { roomScreenDisposalEffect(application) }

    // topicTitle and groupTitle are read from the view model, which received them with the
    // fallbacks above already applied.
    val ui by model.ui.collectAsStateWithLifecycle()
    val topicTitle = model.topicTitle
    val groupTitle = model.groupTitle
    val imageLoader = application.imageLoader
    // Leave, back and handoff-cancel hand the view model a popBackStackUnlessLast callback; the
    // other actions are small wrapper objects built around the model, some passed as their invoke
    // function.
    AdvancedVoiceTopicScreen(
        ui = ui,
        topicTitle = topicTitle,
        groupTitle = groupTitle,
        imageLoader = imageLoader,
        accountId = user.userInternalId,
        onRequestPermissionMarked = VoiceMarkRequestingPermission(model),
        onPermissionResult = VoiceOnPermissionResult(model),
        onToggleMute = VoiceToggleMute(model),
        onToggleWebcam = VoiceToggleWebcam(model),
        onToggleScreenShare = VoiceToggleScreenShare(model),
        onLeave = { leaveTopic(model, controller) },
        onBack = { backFromTopic(model, controller) },
        onConfirmHandoff = ConfirmHandoffReference(model),
        onCancelHandoff = { cancelTopicHandoff(model, controller) },
        onDismissCameraUserMessage = DismissCameraUserMessageReference(model),
        onSwitchCamera = SwitchCameraReference(model),
        onCollectVideoQualityDiag = VoiceCollectVideoQualityDiagText(model)::invoke,
        onToggleDeafen = ToggleDeafenReference(model),
        onLoadRoomBans = LoadRoomBansReference(model),
        onLiftRoomBan = LiftRoomBanReference(model),
        isPremiumAccount = user.isPremium,
        onToggleSpeaker = VoiceToggleSpeaker(model),
        onSetPttMode = VoiceSetPttMode(model),
        onSetPttHeld = VoiceSetPttHeld(model),
        onSetPeerVolume = VoiceSetPeerVolume(model),
        onModerate = VoiceModerate(model),
        onDismissNotice = VoiceDismissNotice(model),
        onShowNotice = VoiceShowNotice(model),
        onRetryJoin = VoiceRetryJoin(model),
        onSaveRoomSettings = VoiceSaveRoomSettings(model)::invoke,
        onWatchShare = VoiceReportWatchedShare(model),
    )
}

/**
 * Remembered on all five inputs, so the same lambda instance survives recomposition while they
 * stay equal. The lambda itself caches nothing: each call goes to
 * createAdvancedVoiceSessionManager and so to voiceSessionHost.obtain again.
 */
@Composable
private fun rememberSessionAction(
    application: LorroliaApplication,
    topic: LorroliaDestination.AdvancedVoiceTopic,
    user: AuthUser,
    client: LorroliaRealtimeClient,
    scope: AnimatedContentScope,
): () -> AdvancedVoiceSessionManager =
    remember(application, topic, user, client, scope) {
        {
            createAdvancedVoiceSessionManager(application, topic, user, client)
        }
    }

// Advanced voice helpers: build the voice session for a topic, mark the room screen visible
// while it is shown, and handle the leave, back and handoff-cancel actions that return to the
// previous screen.

private fun createAdvancedVoiceSessionManager(
    application: LorroliaApplication,
    topic: LorroliaDestination.AdvancedVoiceTopic,
    user: AuthUser,
    client: LorroliaRealtimeClient,
): AdvancedVoiceSessionManager {
    // Asks the shared voice session host for the manager of this group and topic, passing the
    // account id, the premium flag and the realtime client. checkNotNull turns a null from obtain
    // into an IllegalStateException, so callers never receive a null manager.
    return checkNotNull(application.voiceSessionHost.obtain(
        topic.groupId,
        topic.topicId,
        topic.topicTitle.ifBlank { "Голосовой канал" },
        topic.groupTitle.ifBlank { topic.groupId },
        user.userInternalId,
        user.isPremium,
        client,
        // The repository is optional; a failure to obtain it yields null.
        runCatching { application.voiceRoomRepository }.getOrNull(),
    ))
}

/**
 * Sets roomScreenVisible on the shared voice session host when the effect starts and returns the
 * disposable that DisposableEffect runs when the room screen leaves composition.
 */
private fun DisposableEffectScope.roomScreenDisposalEffect(application: LorroliaApplication): DisposableEffectResult {
    application.voiceSessionHost.roomScreenVisible = true
    return RoomScreenVisibleDisposable(application)
}

/**
 * The pop is handed to the view model as a callback, so navigation happens only when the view
 * model invokes it; popBackStackUnlessLast is used for leave, back and handoff-cancel alike.
 */
private fun leaveTopic(model: AdvancedVoiceTopicViewModel, controller: NavHostController) {
    model.leave { controller.popBackStackUnlessLast() }
}

/**
 * Same callback pattern for the back button: the view model decides when the pop runs.
 */
private fun backFromTopic(model: AdvancedVoiceTopicViewModel, controller: NavHostController) {
    model.back { controller.popBackStackUnlessLast() }
}

/**
 * Same callback pattern when a session handoff is cancelled.
 */
private fun cancelTopicHandoff(model: AdvancedVoiceTopicViewModel, controller: NavHostController) {
    model.cancelHandoff { controller.popBackStackUnlessLast() }
}

// Group chat destination: reads the chat route and its services from the application,
// creates the chat view model, and passes the screen its state and callbacks.
// Helpers used here are declared elsewhere in this file:
//   private fun emitDialogsPatch(scope: AnimatedContentScope, application: LorroliaApplication, patch: GroupDialogsRealtimePatch)
//   private fun NavHostController.goBackFromGroup()
//   private fun NavHostController.openGroupInfo(chat: LorroliaDestination.GroupChat)
//   private fun openUserProfile(controller: NavHostController, it: String)
//   private fun GroupChatViewModel.loadOlderMessages(anchorMessageId: String, prefetch: Int)
//   private fun GroupChatViewModel.openImageViewer(viewer: DmImageViewerState)
@Composable
private fun GroupChatDestination(
    user: AuthUser?,
    onSignedOut: () -> Unit,
    application: LorroliaApplication,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Route read before the user check; the return below exits before the view model is created.
    val chat = entry.toRoute<LorroliaDestination.GroupChat>()
    // The elvis with run is an early return: without a user, onSignedOut runs once and nothing
    // else is composed.
    val authenticatedUser = user ?: run {
        LaunchedEffect(Unit) { onSignedOut() }
        return
    }
    // Whitespace-only topic ids count as absent: "  " gives null and the key "gc_<groupId>_root",
    // while " t5 " gives "t5" and the key "gc_<groupId>_t5", so each topic of a group gets its own
    // view model and the plain group chat gets the root one.
    val topicId = chat.topicId.trim().takeIf(String::isNotEmpty)
    // The factory is only used when no model exists under the key. onGroupDialogsPatch is
    // remembered on scope and application so the lambda keeps one identity, and blank title, topic
    // and write-mode hints reach the factory as null.
    val groupChatModel: GroupChatViewModel = viewModel(
        key = "gc_${chat.groupId}_${topicId ?: "root"}",
        // Optional services fall back to null when the application cannot provide them.
        factory = GroupChatViewModel.Factory(
            groupId = chat.groupId,
            selfUserInternalId = authenticatedUser.userInternalId,
            fallbackTitle = chat.title,
            fallbackAvatarKey = chat.avatarKey.ifBlank { null },
            topicId = topicId,
            topicTitleHint = chat.topicTitle.ifBlank { null },
            groupTitleHint = chat.groupTitle.ifBlank { null },
            topicWriteModeHint = chat.topicWriteMode.ifBlank { null },
            groupChatRepository = application.groupChatRepository,
            mediaSendRepository = runCatching { application.groupChatMediaSendRepository }.getOrNull(),
            realtimeClient = runCatching { application.realtimeClient }.getOrNull(),
            activeChatTracker = application.activeChatTracker,
            authenticatedMediaRepository = runCatching { application.authenticatedMediaRepository }.getOrNull(),
            voiceRecorder = runCatching { application.voiceRecorder }.getOrNull(),
            voicePlaybackController = runCatching { application.voicePlaybackController }.getOrNull(),
            contentResolver = application.contentResolver,
            imageExportHelper = runCatching { application.imageExportHelper }.getOrNull(),
            onGroupDialogsPatch = remember(scope, application) {
                { patch: GroupDialogsRealtimePatch -> emitDialogsPatch(scope, application, patch) }
            },
            rest = application.rest,
            onAuthExpired = onSignedOut,
        ),
    )
    // This is set as a property instead of going through the factory, so it is re-attached on each
    // composition to the view model that is returned. Keying remember on the user makes a changed
    // user produce a new sender that captures that user. A forward to a DM is sent as an
    // end-to-end encrypted text to that peer.
    groupChatModel.forwardToDirect = remember(application, authenticatedUser) {
        SendE2eeTextMessage(application, authenticatedUser)
    }
    val state by groupChatModel.state.collectAsStateWithLifecycle()
    // Navigation callbacks are remembered on the controller, and on the chat route for onOpenInfo,
    // so they keep one identity across recompositions; view model actions are wrapper objects
    // built around groupChatModel.
    GroupChatScreen(
        state = state,
        imageLoader = application.imageLoader,
        accountId = authenticatedUser.userInternalId,
        onBack = remember(controller) { { controller.goBackFromGroup() } },
        rest = application.rest,
        onDeleteMessage = DeleteMessageRef(groupChatModel)::invoke,
        onToggleReaction = ToggleReactionRef(groupChatModel)::invoke,
        onTogglePin = TogglePinRef(groupChatModel)::invoke,
        onUnpinCurrent = UnpinCurrentRef(groupChatModel)::invoke,
        onForward = ForwardRef(groupChatModel)::invoke,
        onOpenProfile = remember(controller) { { senderId: String -> openUserProfile(controller, senderId) } },
        onOpenInfo = remember(controller, chat) { { controller.openGroupInfo(chat) } },
        onRetryInitial = GroupChatRetryInitial(groupChatModel),
        onJoin = GroupChatJoin(groupChatModel),
        onRetryOlder = GroupChatRetryOlder(groupChatModel),
        onLoadOlder = groupChatModel::loadOlderMessages,
        onConsumeInitialScroll = ConsumeInitialScrollAction(groupChatModel),
        onConsumeScrollAnchor = ConsumeScrollAnchorAction(groupChatModel),
        onConsumeFollowBottom = ConsumeFollowBottomAction(groupChatModel),
        onConsumeSnack = ConsumeSnackAction(groupChatModel),
        onComposerTextChange = ComposerTextChangeAction(groupChatModel),
        onSendToken = SendTokenAction(groupChatModel),
        mentionChatId = chat.groupId,
        mentionMeId = authenticatedUser.userInternalId,
        onSendMessage = SendMessageAction(groupChatModel),
        onClearReply = ClearReplyAction(groupChatModel),
        onToggleAttachmentMenu = ToggleAttachmentMenuAction(groupChatModel),
        onDismissAttachmentMenu = DismissAttachmentMenuAction(groupChatModel),
        onAttachmentKindSelected = AttachmentKindSelectedAction(groupChatModel),
        onAttachmentUrisPicked = AttachmentUrisPickedAction(groupChatModel),
        onRemoveAttachment = RemoveAttachmentAction(groupChatModel),
        onReplyToMessage = ReplyToMessageAction(groupChatModel),
        canEditMessage = CanEditAction(groupChatModel),
        onStartEdit = StartEditAction(groupChatModel),
        onJumpToReply = JumpToReplyAction(groupChatModel),
        onOpenImage = remember(groupChatModel) { { viewerState: DmImageViewerState -> groupChatModel.openImageViewer(viewerState) } },
        onCloseImageViewer = CloseImageViewerAction(groupChatModel),
        onSaveViewerImage = SaveViewerImageToGalleryAction(groupChatModel),
        onShareViewerImage = ShareViewerImageRef(groupChatModel)::invoke,
        onShowViewerInfo = ShowImageInfoRef(groupChatModel)::invoke,
        onDismissViewerInfo = DismissImageInfoRef(groupChatModel)::invoke,
        onConsumeShareIntent = ConsumePendingShareIntentRef(groupChatModel)::invoke,
        onScreenActive = OnScreenActiveRef(groupChatModel)::invoke,
        onVoicePermissionResult = OnVoicePermissionResultRef(groupChatModel)::invoke,
        onVoiceRecordStart = OnVoiceRecordStartRef(groupChatModel)::invoke,
        onVoiceRecordLock = OnVoiceRecordLockRef(groupChatModel)::invoke,
        onVoiceCancelHint = OnVoiceCancelHintRef(groupChatModel)::invoke,
        onVoiceRecordRelease = OnVoiceRecordReleaseRef(groupChatModel)::invoke,
        onVoiceRecordCancel = OnVoiceRecordCancelRef(groupChatModel)::invoke,
        onVoiceLockedStop = OnVoiceLockedStopRef(groupChatModel)::invoke,
        onVoicePreviewPlayPause = OnVoicePreviewPlayPauseRef(groupChatModel)::invoke,
        onVoicePreviewDelete = OnVoicePreviewDeleteRef(groupChatModel)::invoke,
        onVoicePreviewSend = OnVoicePreviewSendRef(groupChatModel)::invoke,
        onVoicePreviewSeek = OnVoicePreviewSeekRef(groupChatModel)::invoke,
        onVoiceBubblePlayPause = OnVoiceBubblePlayPauseRef(groupChatModel)::invoke,
        onVoiceBubbleSeek = OnVoiceBubbleSeekRef(groupChatModel)::invoke,
    )
}

/**
 * Forwards a dialogs patch produced inside a group chat to the group chat realtime coordinator.
 * runCatching swallows any exception from reading the coordinator or emitting, so a patch that
 * cannot be emitted is dropped without an error.
 */
private fun emitDialogsPatch(
    scope: AnimatedContentScope,
    application: LorroliaApplication,
    patch: GroupDialogsRealtimePatch,
) {
    runCatching { application.groupChatRealtimeCoordinator.emitLocalDialogsPatch(patch) }
}

/**
 * One back step out of the group chat.
 */
private fun NavHostController.goBackFromGroup() { popBackStackOnce() }

/**
 * Opens group info with the route's title; for a topic opened from AdvancedChatTopics that title
 * is the topic title, since onOpenTopic puts topic.title into the title field.
 */
private fun NavHostController.openGroupInfo(chat: LorroliaDestination.GroupChat) {
    navigate(LorroliaDestination.GroupInfo(chat.groupId, chat.title))
}

/**
 * Adapter named for the onLoadOlder function reference; both arguments pass to onLoadOlder
 * unchanged.
 */
private fun GroupChatViewModel.loadOlderMessages(anchorMessageId: String, prefetch: Int) {
    onLoadOlder(anchorMessageId, prefetch)
}

/**
 * Converts a viewer state into the view model's three-argument openImageViewer. The inner call
 * uses named arguments that only the view model's own member accepts, so it does not recurse into
 * this extension.
 */
private fun GroupChatViewModel.openImageViewer(viewer: DmImageViewerState) {
    when (val source = viewer.source) {
        is DmImageViewerSource.Plaintext ->
            openImageViewer(
                messageId = viewer.messageId,
                storageKey = source.storageKey,
                displayName = viewer.displayName,
            )
        // Only plaintext images are opened in the viewer.
        is DmImageViewerSource.E2ee -> Unit
    }
}

/**
 * Discover destination: the route's start value picks the initial tab, and the screen's callbacks
 * are bound references to the NavHostController extensions below.
 */
@Composable
private fun discoverDestination(
    application: LorroliaApplication,
    navController: NavHostController,
    scope: AnimatedContentScope,
      entry: NavBackStackEntry,
) {
    val destination = entry.toRoute<LorroliaDestination.Discover>()
    DiscoverScreen(
        initialTab = destination.start,
        rest = application.rest,
        imageLoader = application.imageLoader,
        onBack = navController::goBackFromDiscover,
        onOpenChannel = navController::openChannel,
        onOpenPublicGroup = navController::openGroupChat,
    )
}

/**
 * One back step out of Discover.
 */
private fun NavHostController.goBackFromDiscover() { popBackStackOnce() }

/**
 * The Channel route carries only the id and title.
 */
private fun NavHostController.openChannel(channelId: String, title: String) {
    navigate(LorroliaDestination.Channel(channelId = channelId, title = title))
}

/**
 * A blank chat id is ignored and nothing is navigated. allowTopics picks the route: ("c1",
 * "Chess", true) opens the AdvancedChatTopics list for c1, while ("c1", "Chess", false) opens
 * GroupChat for c1 directly.
 */
private fun NavHostController.openGroupChat(chatId: String, title: String, allowTopics: Boolean) {
    if (chatId.isNotBlank()) {
        navigate(
            if (allowTopics) {
                LorroliaDestination.AdvancedChatTopics(chatId, title)
            } else {
                LorroliaDestination.GroupChat(groupId = chatId, title = title)
            },
        )
    }
}

/**
 * Channel destination; when no user is present it calls systemBack, a plain pop, instead of a
 * session callback.
 */
@Composable
private fun channelDestination(
    user: AuthUser?,
    systemBack: () -> Unit,
    application: LorroliaApplication,
    navController: NavHostController,
    scope: AnimatedContentScope,
      entry: NavBackStackEntry,
) {
    val destination = entry.toRoute<LorroliaDestination.Channel>()
    // The user id is the only part of the user the channel needs; a null user makes the
    // destination pop once and compose nothing.
    val userId = user?.userInternalId ?: run {
        LaunchedEffect(Unit) { systemBack() }
        // The labelled return exits channelDestination itself, not only the run block.
        return@channelDestination
    }
    // A realtime client whose getter throws reaches the screen as null.
    ChannelScreen(
        rest = application.rest,
        realtimeClient = runCatching { application.realtimeClient }.getOrNull(),
        plaintextUploads = application.plaintextUploads,
        imageLoader = application.imageLoader,
        channelId = destination.channelId,
        title = destination.title,
        myUserId = userId,
        onBack = navController::goBackFromChannel,
        onOpenAuthor = navController::openUserProfileFromChannel,
        onManageChannel = { navController.openChannelManage(destination) },
    )
}

private fun NavHostController.goBackFromChannel() { popBackStackOnce() }

/**
 * Channel authors open their profile on top of the channel.
 */
private fun NavHostController.openUserProfileFromChannel(userId: String) {
    navigate(LorroliaDestination.UserProfile(userId))
}

/**
 * Only the channel id is carried into ChannelManage; the title is not passed along.
 */
private fun NavHostController.openChannelManage(channel: LorroliaDestination.Channel) {
    navigate(LorroliaDestination.ChannelManage(channelId = channel.channelId))
}

/**
 * Channel management; deleting the channel unwinds to Dialogs instead of returning to the deleted
 * channel's screen.
 */
@Composable
private fun channelManageDestination(
    application: LorroliaApplication,
    navController: NavHostController,
    scope: AnimatedContentScope,
      entry: NavBackStackEntry,
) {
    val destination = entry.toRoute<LorroliaDestination.ChannelManage>()
    ChannelManageScreen(
        rest = application.rest,
        plaintextUploads = application.plaintextUploads,
        imageLoader = application.imageLoader,
        channelId = destination.channelId,
        onBack = navController::goBackFromChannelManage,
        onChannelDeleted = navController::popToDialogs,
        onOpenChannelMember = navController::openUserProfileFromChannelManage,
    )
}

private fun NavHostController.goBackFromChannelManage() { popBackStackOnce() }

/**
 * popBackStack with a route pops everything above Dialogs and keeps Dialogs on top; if no Dialogs
 * entry is on the back stack it returns false and nothing is popped.
 */
private fun NavHostController.popToDialogs() {
    popBackStack(LorroliaDestination.Dialogs, inclusive = false)
}

/**
 * Channel members open their profile on top of the management screen.
 */
private fun NavHostController.openUserProfileFromChannelManage(userId: String) {
    navigate(LorroliaDestination.UserProfile(userId))
}

/**
 * Media gallery for a chat; the screen receives a REST path built from the chat id instead of a
 * view model.
 */
@Composable
private fun chatMediaDestination(
    application: LorroliaApplication,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val destination = entry.toRoute<LorroliaDestination.ChatMedia>()
    // For chatId "42" the path is "group-chats/42/messages?limit=100"; the id is inserted as is
    // and the page size stays fixed at 100.
    ChatMediaScreen(
        rest = application.rest,
        imageLoader = application.imageLoader,
        path = "group-chats/${destination.chatId}/messages?limit=100",
        title = destination.title,
        onBack = navController::goBackFromChatMedia,
    )
}

/**
 * One back step out of the media gallery.
 */
private fun NavHostController.goBackFromChatMedia() { popBackStackOnce() }

/**
 * User profile destination; its actions open a DM with this user, a Sparks purchase aimed at this
 * user, or the shop with no recipient.
 */
@Composable
private fun AnimatedContentScope.userProfileDestination(
    user: AuthUser?,
    onSignedOut: () -> Unit,
    application: LorroliaApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val args = entry.toRoute<LorroliaDestination.UserProfile>()
    // Without a user, onSignedOut runs once and the profile is not shown.
    if (user == null) {
        LaunchedEffect(Unit) { onSignedOut() }
        return
    }
    // A null photoUrl becomes an empty string because the DmChat route field takes a String;
    // dmChatDestination turns that empty key back into null for its factory. onGift fills the shop
    // route's recipient id and name, and onOpenShop uses the route's defaults.
    UserProfileScreen(
        rest = application.rest,
        imageLoader = application.imageLoader,
        userId = args.userId,
        meUserId = user.userInternalId,
        onBack = { controller.popBackStackOnce() },
        onWrite = { profileId, profileName, photoUrl ->
            controller.navigate(
                LorroliaDestination.DmChat(
                    peerId = profileId,
                    peerTitle = profileName,
                    peerAvatarKey = photoUrl.orEmpty(),
                ),
            )
        },
        onGift = { profileId, profileName ->
            controller.navigate(
                LorroliaDestination.SparksShop(
                    toUserId = profileId,
                    toName = profileName,
                ),
            )
        },
        onOpenShop = {
            controller.navigate(LorroliaDestination.SparksShop())
        },
    )
}

/**
 * Sparks shop destination, optionally aimed at a recipient taken from the route.
 */
@Composable
private fun AnimatedContentScope.sparksShopDestination(
    user: AuthUser?,
    onSignedOut: () -> Unit,
    application: LorroliaApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    val args = entry.toRoute<LorroliaDestination.SparksShop>()
    if (user == null) {
        LaunchedEffect(Unit) { onSignedOut() }
        return
    }
    // Nickname fallback: a non-blank nickname wins, otherwise displayId as it is, otherwise a
    // fixed placeholder; with nickname "  " and displayId "d9" the screen gets "d9". Blank
    // toUserId and toName reach the screen as null.
    SparksShopScreen(
        rest = application.rest,
        userId = user.userInternalId,
        nickname = user.nickname?.takeIf { it.isNotBlank() }
            ?: user.displayId
            ?: "Ваш ник",
        toUserId = args.toUserId.takeIf { it.isNotBlank() },
        toName = args.toName.takeIf { it.isNotBlank() },
        onBack = { controller.popBackStackOnce() },
    )
}

/**
 * History transfer destination; it reads no route arguments.
 */
@Composable
private fun AnimatedContentScope.historyTransferDestination(
    user: AuthUser?,
    onSignedOut: () -> Unit,
    application: LorroliaApplication,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    if (user == null) {
        LaunchedEffect(Unit) { onSignedOut() }
        return
    }
    // No key is given, so one HistoryTransferViewModel lives per back stack entry of this
    // destination.
    val historyTransferViewModel: HistoryTransferViewModel = viewModel(
        factory = HistoryTransferViewModel.Factory(
            userInternalId = user.userInternalId,
            repository = application.historyTransferRepository,
        ),
    )
    val historyState: HistoryTransferUiState by historyTransferViewModel.state.collectAsStateWithLifecycle()
    // Status polling runs only while the screen is resumed: it starts again on resume and stops on
    // pause.
    val onScreenResumed = remember(historyTransferViewModel) { ScreenResumedAction(historyTransferViewModel) }
    val onScreenPaused = remember(historyTransferViewModel) { ScreenPausedAction(historyTransferViewModel) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { onScreenResumed() }
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) { onScreenPaused() }
    // onReceive and onRetry both create a new session through the same action. onCreateNewQr calls
    // resetToIdle and then createSession, in that order; both back and close pop one entry.
    HistoryTransferScreen(
        state = historyState,
        onBack = { controller.popBackStackOnce() },
        onReceive = CreateSessionAction(historyTransferViewModel),
        onRetry = CreateSessionAction(historyTransferViewModel),
        onClose = { controller.popBackStackOnce() },
        onCreateNewQr = {
            historyTransferViewModel.resetToIdle()
            historyTransferViewModel.createSession()
        },
        onTransferInto = ConsumePayloadAction(historyTransferViewModel),
    )
}

/**
 * Placeholder destination that shows the route's kind and navigation id.
 */
@Composable
private fun ChatPlaceholderContent(
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val destination = entry.toRoute<LorroliaDestination.ChatPlaceholder>()
    // Remembered on the controller, so the screen receives the same back lambda across
    // recompositions.
    val onBack: () -> Unit = remember(controller) { { controller.popBackStackOnce() } }
    ChatPlaceholderScreen(
        kind = destination.kind,
        navigationId = destination.navigationId,
        onBackClick = onBack,
    )
}

// Accessors for the UI state collected in the navigation graph.
private fun State<DialogsUiState>.dialogsUiState() = value

private fun State<DmChatUiState>.dmChatUiState() = value

private fun State<AdvancedTopicsUiState>.advancedTopicsUiState() = value

private fun State<AdvancedVoiceSessionUi>.advancedVoiceSessionUi() = value

private fun State<GroupChatUiState>.groupChatUiState() = value

private fun State<HistoryTransferUiState>.historyTransferUiState() = value

// Dialogs destination: wires the DialogsViewModel to its screen and the navigation
// handlers for each dialog action.
@Composable
private fun DialogsDestination(
    application: LorroliaApplication,
    user: AuthUser?,
    onRetry: () -> Unit,
    controller: NavHostController,
    onLogout: () -> Unit,
) {
    // Keyed on Unit, so the debug line is written once each time Dialogs enters composition, and
    // only in debug builds.
    LaunchedEffect(Unit) {
        if (BuildConfig.DEBUG) {
            Log.d("DebugAuthFlow", "[DebugAuthFlow] Dialogs destination entered")
        }
    }
    // No key: one DialogsViewModel per Dialogs back stack entry, and dmChatDestination looks up
    // this same instance from the Dialogs entry through ViewModelProvider. The E2EE repository is
    // passed as a provider lambda, so it is read when the view model calls it rather than now.
    val vm: DialogsViewModel = viewModel(
        factory = DialogsViewModel.Factory(
            repository = application.dialogsRepository,
            currentUserId = user?.userInternalId,
            e2eeRepositoryProvider = { application.peekE2eeRepositoryOrNull() },
            e2eeRuntimeReady = application.e2eeRuntimeReady,
            onSessionInvalid = onRetry,
            // Realtime streams are only touched for a signed-in user.
            dialogsRealtimePatches = if (user != null) {
                // Each realtime stream is read inside runCatching, so a coordinator or client that
                // throws gives the view model null for that stream alone. Because the factory only
                // runs when the view model is first created, these choices are fixed for the
                // lifetime of that instance.
                runCatching { application.realtimeCoordinator.dialogsPatches }.getOrNull()
            } else {
                null
            },
            groupDialogsRealtimePatches = if (user != null) {
                runCatching { application.groupChatRealtimeCoordinator.dialogsPatches }.getOrNull()
            } else {
                null
            },
            railActivity = if (user != null) {
                runCatching { application.realtimeClient.railActivity }.getOrNull()
            } else {
                null
            },
        ),
    )
    // Kept as a State and read through dialogsUiState below.
    val uiStateRaw = vm.state.collectAsStateWithLifecycle()
    // The identity hash makes breadcrumbs comparable: the same number after returning to Dialogs
    // means the same view model instance was reused.
    LaunchedEffect(Unit) {
        AppRuntimeAuditLog.breadcrumb("dialogs_vm_created id=${System.identityHashCode(vm)}")
    }
    // One diagnostics record each time Dialogs enters composition.
    LaunchedEffect(Unit) {
        application.syncDiagnosticsRecorder.record("viewmodel_created", "Dialogs UI state subscribed")
    }
    // A fresh timing logger is created and run once each time Dialogs enters composition.
    LaunchedEffect(Unit) {
        DialogsScreenTimingLogger().run()
    }
    // Returning to the list, for example from a chat, refreshes it quietly in the background.
    LaunchedEffect(vm) {
        // Keyed on vm, so the refresher restarts only when a different view model instance is in
        // use.
        DialogsQuietRefresher(vm).run()
    }
    // A realtime reconnect after an outage refreshes the list once the socket is back.
    LaunchedEffect(vm) {
        // Same keying as the refresher; the watcher also takes the application to observe its
        // connection.
        ConnectionStateWatcher(application, vm).run()
    }
    val state = uiStateRaw.dialogsUiState()
    // The music tab shows only for a signed-in user who is premium or whose level string is
    // exactly "2"; level "1" without premium hides it. currentAccountId is empty when no user is
    // signed in, and callbacks are remembered on the controller or on vm.
    DialogsScreen(
        state = state,
        imageLoader = application.imageLoader,
        onQueryChange = remember(vm) { QueryChangeHandler(vm) },
        onCategorySelected = remember(vm) { OnCategorySelected(vm) },
        onRefresh = remember(vm) { RefreshDialogs(vm) },
        onRetry = remember(vm) { RetryDialogs(vm) },
        onDialogClick = remember(controller) { { item -> onDialogClick(controller, item) } },
        onOpenPeopleRequests = remember(controller) { { id: Int -> openPeople(controller, id) } },
        onGlobalSearchNavigate = remember(controller) { { start: String -> openDiscover(controller, start) } },
        onOpenUserProfile = remember(controller) { { id: String -> openUserProfile(controller, id) } },
        showMusicTab = user != null && (user.isPremium || user.level == "2"),
        onSettingsClick = remember(controller) { { openSettings(controller) } },
        onMusicClick = remember(controller) { { openMusic(controller) } },
        rest = application.rest,
        currentAccountId = user?.userInternalId.orEmpty(),
        events = vm.events,
        onLogout = onLogout,
    )
}

/**
 * Maps a list row to its route by kind: Direct opens DmChat, Group opens AdvancedChatTopics when
 * isAdvanced and GroupChat otherwise, Channel opens Channel. navigationId is used as the peer,
 * group or channel id, and a null avatarKey becomes an empty string.
 */
private fun onDialogClick(controller: NavHostController, item: DialogListItem) {
    when (item.kind) {
        DialogKind.Direct -> {
            controller.navigate(
                LorroliaDestination.DmChat(
                    peerId = item.navigationId,
                    peerTitle = item.title,
                    peerAvatarKey = item.avatarKey ?: "",
                ),
            )
        }
        DialogKind.Group -> {
            // Advanced groups go to the topic list first; GroupChat is then opened per topic from
            // there.
            if (item.isAdvanced) {
                controller.navigate(
                    LorroliaDestination.AdvancedChatTopics(
                        groupId = item.navigationId,
                        title = item.title,
                        avatarKey = item.avatarKey ?: "",
                    ),
                )
            } else {
                controller.navigate(
                    LorroliaDestination.GroupChat(
                        groupId = item.navigationId,
                        title = item.title,
                        avatarKey = item.avatarKey ?: "",
                    ),
                )
            }
        }
        DialogKind.Channel -> {
            controller.navigate(
                LorroliaDestination.Channel(
                    channelId = item.navigationId,
                    title = item.title,
                ),
            )
        }
    }
}

/**
 * The Int id is the People route's tab, which peopleEntry passes to the screen as initialTab.
 */
private fun openPeople(controller: NavHostController, id: Int) {
    controller.navigate(LorroliaDestination.People(id))
}

/**
 * start is carried into the Discover route and becomes the screen's initial tab.
 */
private fun openDiscover(controller: NavHostController, start: String) {
    controller.navigate(LorroliaDestination.Discover(start = start))
}

/**
 * String overload used by Dialogs and GroupChat; the DmChat overload above opens the DM peer's
 * profile.
 */
private fun openUserProfile(controller: NavHostController, it: String) {
    controller.navigate(LorroliaDestination.UserProfile(it))
}

private fun openSettings(controller: NavHostController) {
    controller.navigate(LorroliaDestination.Settings)
}

private fun openMusic(controller: NavHostController) {
    controller.navigate(LorroliaDestination.Music)
}

/** Chat screen for a single DM conversation; leaves via [onClose] when nobody is signed in. */
@Composable
private fun dmChatDestination(
    user: AuthUser?,
    onClose: () -> Unit,
    app: LorroliaApplication,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val dest = backStackEntry.toRoute<LorroliaDestination.DmChat>()
    // Without a user, onClose, which the graph fills with onSessionInvalid, runs once.
    if (user == null) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    // The chat list's ViewModel lives on the Dialogs entry under this one. It is null when Dialogs
    // is not on the back stack, and optimistic previews are then dropped.
    val dialogsViewModel: DialogsViewModel? =
        remember(navController) {
            // getBackStackEntry throws when no Dialogs entry exists, and runCatching turns that
            // into null. With the Dialogs entry as owner, ViewModelProvider returns the instance
            // DialogsDestination created under the default key. Remembering on navController makes
            // the lookup happen once while this chat stays composed.
            runCatching {
                ViewModelProvider(navController.getBackStackEntry(LorroliaDestination.Dialogs))[DialogsViewModel::class.java]
            }.getOrNull()
        }
    // No key: one view model per DmChat back stack entry, so the same peer opened twice on the
    // stack gets two. Getters read directly, such as dmRepository and e2eeRepository, are not
    // wrapped and their exceptions propagate; the runCatching ones become null. The preview
    // callback captures dialogsViewModel as found above.
    val dmChatViewModel: DmChatViewModel =
        viewModel(
            factory =
                DmChatViewModel.Factory(
                    peerId = dest.peerId,
                    currentUserId = user.userInternalId,
                    peerTitle = dest.peerTitle,
                    peerAvatarKey = dest.peerAvatarKey.ifBlank { null },
                    repository = app.dmRepository,
                    e2eeRepository = app.e2eeRepository,
                    onSessionInvalid = onClose,
                    e2eeMediaRepository = app.e2eeMediaRepository,
                    imageExportHelper = app.imageExportHelper,
                    sendRepository = runCatching { app.dmSendRepository }.getOrNull(),
                    mediaSendRepository = runCatching { app.dmMediaSendRepository }.getOrNull(),
                    contentResolver = app.contentResolver,
                    accountLevel = user.level,
                    accountPremium = user.isPremium,
                    realtime = runCatching { app.realtimeClient }.getOrNull(),
                    rest = app.rest,
                    activeChatTracker = app.activeChatTracker,
                    onOptimisticDialogPreview = { peerId, preview, extra ->
                        applyDmPreview(dialogsViewModel, peerId, preview, extra)
                    },
                    voiceRecorder = runCatching { app.voiceRecorder }.getOrNull(),
                    voicePlayback = runCatching { app.voicePlaybackController }.getOrNull(),
                    voiceTempStore = runCatching { app.voiceRecordingTempStore }.getOrNull(),
                ),
        )
    val chatState by dmChatViewModel.state.collectAsStateWithLifecycle()
    // onStartCall uses the route's peer with the fallbacks of startDmCall; onLoadOlder and
    // onEnsureE2eeMedia are references to the adapters above, and history transfer is pushed on
    // top of the chat.
    DmChatScreen(
        state = chatState,
        imageLoader = app.imageLoader,
        onBack = { navController.popBackStack() },
        onOpenPeerProfile = { openUserProfile(navController, dest) },
        onStartCall = { startDmCall(app, user, dest) },
        onSetReply = SetReplyTo(dmChatViewModel),
        onStartEdit = StartEdit(dmChatViewModel),
        onDeleteMessage = DeleteMessage(dmChatViewModel),
        onToggleReaction = ToggleReaction(dmChatViewModel),
        onTogglePin = TogglePin(dmChatViewModel),
        onUnpinCurrent = UnpinCurrent(dmChatViewModel),
        onForward = DmForwardReference(dmChatViewModel),
        rest = app.rest,
        onRetryInitial = DmRetryInitialReference(dmChatViewModel),
        onRetryOlder = RetryOlderMessages(dmChatViewModel),
        onLoadOlder = dmChatViewModel::loadOlderMessages,
        onConsumeInitialScroll = ConsumeInitialScroll(dmChatViewModel),
        onConsumeScrollAnchor = ConsumeScrollAnchor(dmChatViewModel),
        onEnsureE2eeMedia = dmChatViewModel::ensureMedia,
        onRetryE2eeMedia = RetryE2eeMedia(dmChatViewModel),
        onOpenImage = OpenImageViewer(dmChatViewModel),
        onCloseImageViewer = CloseImageViewer(dmChatViewModel),
        onSaveViewerImage = SaveViewerImageToGallery(dmChatViewModel),
        onShareViewerImage = ShareViewerImage(dmChatViewModel),
        onShowViewerInfo = ShowImageInfo(dmChatViewModel),
        onDismissViewerInfo = DismissImageInfo(dmChatViewModel),
        onConsumeImageActionMessage = ConsumeImageActionMessage(dmChatViewModel),
        onConsumeShareIntent = ConsumePendingShareIntent(dmChatViewModel),
        onOpenHistoryTransfer = { openHistoryTransfer(navController) },
        onComposerTextChange = ComposerTextChange(dmChatViewModel),
        onSendToken = SendToken(dmChatViewModel),
        onSendMessage = SendMessage(dmChatViewModel),
        onClearReply = ClearReply(dmChatViewModel),
        onToggleAttachmentMenu = ToggleAttachmentMenu(dmChatViewModel),
        onDismissAttachmentMenu = DismissAttachmentMenu(dmChatViewModel),
        onAttachmentMenuKindSelected = AttachmentMenuKindSelected(dmChatViewModel),
        onAttachmentUrisPicked = OnAttachmentUrisPicked(dmChatViewModel),
        onRemoveAttachment = RemoveAttachment(dmChatViewModel),
        onRetryFailedMessage = RetryFailedMessage(dmChatViewModel),
        onScreenActive = OnScreenActive(dmChatViewModel),
        onConsumeSendSnack = ConsumeSendSnack(dmChatViewModel),
        onConsumeFollowBottom = ConsumeFollowBottom(dmChatViewModel),
        onVoicePermissionResult = OnVoicePermissionResult(dmChatViewModel),
        onVoiceRecordStart = OnVoiceRecordStart(dmChatViewModel),
        onVoiceRecordLock = OnVoiceRecordLock(dmChatViewModel),
        onVoiceCancelHint = OnVoiceCancelHint(dmChatViewModel),
        onVoiceRecordRelease = OnVoiceRecordRelease(dmChatViewModel),
        onVoiceRecordCancel = OnVoiceRecordCancel(dmChatViewModel),
        onVoiceLockedStop = OnVoiceLockedStop(dmChatViewModel),
        onVoicePreviewPlayPause = OnVoicePreviewPlayPause(dmChatViewModel),
        onVoicePreviewDelete = OnVoicePreviewDelete(dmChatViewModel),
        onVoicePreviewSend = OnVoicePreviewSend(dmChatViewModel),
        onVoicePreviewSeek = OnVoicePreviewSeek(dmChatViewModel),
        onVoiceBubblePlayPause = OnVoiceBubblePlayPause(dmChatViewModel),
        onVoiceBubbleSeek = OnVoiceBubbleSeek(dmChatViewModel),
    )
}

/**
 * Group info destination; leaving the group unwinds to Dialogs instead of returning to the chat.
 */
@Composable
private fun groupInfoEntry(
    user: AuthUser?,
    application: LorroliaApplication,
    controller: NavHostController,
    onUnauthorized: () -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Route read before the user check; it supplies the chat id and title hint.
    val destination: LorroliaDestination.GroupInfo = entry.toRoute()
    // Without a signed-in user, report it once and show nothing.
    val localUser = user ?: run {
        LaunchedEffect(Unit) { onUnauthorized() }
        return
    }
    // onLeft unwinds to Dialogs like popToDialogs, and onOpenMedia passes the chat id and title
    // into the ChatMedia route.
    GroupInfoScreen(
        rest = application.rest,
        imageLoader = application.imageLoader,
        uploads = application.plaintextUploads,
        chatId = destination.chatId,
        titleHint = destination.title,
        meUserId = localUser.userInternalId,
        onBack = { controller.popBackStackOnce() },
        onLeft = { controller.popBackStack(LorroliaDestination.Dialogs, inclusive = false) },
        onOpenMedia = {
            controller.navigate(LorroliaDestination.ChatMedia(destination.chatId, destination.title))
        },
        onOpenProfile = { userId: String -> controller.navigate(LorroliaDestination.UserProfile(userId)) },
    )
}

/**
 * Music player for the signed-in user's own library.
 */
@Composable
private fun musicEntry(
    user: AuthUser?,
    application: LorroliaApplication,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Without a user the elvis returns right away: nothing is drawn and no navigation is started.
    val localUser = user ?: return
    // The library is requested per user id from the application; the screen also receives the
    // authenticated OkHttp client.
    MusicScreen(
        library = application.musicLibrary(localUser.userInternalId),
        okHttp = application.authenticatedOkHttp,
        imageLoader = application.imageLoader,
        onBack = { controller.popBackStackOnce() },
    )
}

/**
 * Settings destination; it reads no route arguments, pushes history transfer and the
 * recipient-less shop on top of itself, and closes with one back step.
 */
@Composable
private fun settingsEntry(
    application: LorroliaApplication,
    controller: NavHostController,
    user: AuthUser?,
    onLogout: () -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Logging out ends the session through the app's logout. Privacy does nothing while no user is
    // signed in.
    SettingsScreen(
        rest = application.rest,
        plaintextUploads = application.plaintextUploads,
        imageLoader = application.imageLoader,
        onClose = { controller.popBackStackOnce() },
        onOpenPrivacy = {
            user?.let { signedIn ->
                controller.navigate(LorroliaDestination.UserProfile(signedIn.userInternalId))
            }
        },
        onOpenHistoryTransfer = { controller.navigate(LorroliaDestination.HistoryTransfer) },
        onOpenSparksShop = { controller.navigate(LorroliaDestination.SparksShop()) },
        onLoggedOut = onLogout,
    )
}

/**
 * People destination; profiles are pushed on top of the list.
 */
@Composable
private fun peopleEntry(
    application: LorroliaApplication,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The tab arrives as the Int that openPeople put into the route.
    val destination: LorroliaDestination.People = entry.toRoute()
    PeopleScreen(
        initialTab = destination.tab,
        rest = application.rest,
        imageLoader = application.imageLoader,
        onBack = { controller.popBackStackOnce() },
        onOpenProfile = { userId: String -> controller.navigate(LorroliaDestination.UserProfile(userId)) },
    )
}
