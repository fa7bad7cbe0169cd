/*
 * Builds the app's navigation graph by mapping each typed destination to its screen composable.
 * Each screen gets callbacks that call navigate or popBackStack on the shared NavHostController.
 * Data passes between screens only through destination arguments, which each entry reads back with
 * toRoute. The auth repository, application object, current user, balance refresh and logout
 * handlers are passed in once and reused by every destination. Sign-out clears the whole back
 * stack so no signed-in screen stays reachable.
 */
package ru.lorrolia.app.app.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.data.auth.AuthRepository
import ru.lorrolia.app.data.auth.AuthUser
import ru.lorrolia.app.feature.auth.AuthLoginScreen
import ru.lorrolia.app.feature.auth.AuthWelcomeScreen

// Registers the app's destinations on the NavGraphBuilder and wires each screen
// to its navigation actions.
internal fun NavGraphBuilder.addLorroliaDestinations(
    navController: NavHostController,
    authRepository: AuthRepository,
    onAuthenticated: (String) -> Unit,
    authBackendLabel: String,
    app: LorroliaApplication,
    user: AuthUser,
    onFetchSparkBalance: () -> Unit,
    onLogout: () -> Unit,
) {
    // Entry screen of the auth flow. launchSingleTop means a repeated tap while Login or Register
    // is already on top reuses that entry instead of stacking a copy.
    composable<LorroliaDestination.Welcome> {
        AuthWelcomeScreen(
            onLoginWithLorroliaId = { navController.navigate(LorroliaDestination.Login) { launchSingleTop = true } },
            onLinkTelegram = { navController.navigate(LorroliaDestination.Register) { launchSingleTop = true } },
        )
    }
    // Login receives the repository and backend label directly. On success it calls the caller's
    // onAuthenticated, so the move into the signed-in graph happens outside this builder.
    composable<LorroliaDestination.Login> {
        AuthLoginScreen(
            authRepository = authRepository,
            onBack = { navController.popBackStack() },
            onOpenRegister = { navController.navigate(LorroliaDestination.Register) { launchSingleTop = true } },
            onForgotPassword = { navController.navigate(LorroliaDestination.ForgotPassword) { launchSingleTop = true } },
            onAuthenticated = onAuthenticated,
            backendLabel = authBackendLabel,
        )
    }
    // Password recovery. Back pops to wherever it was opened from, and the "go to login" action
    // replaces this screen rather than stacking on top of it.
    composable<LorroliaDestination.ForgotPassword> {
        AuthForgotPasswordScreen(
            authRepository = authRepository,
            onBack = { navController.popBackStack() },
            onGoToLogin = {
                navController.navigate(LorroliaDestination.Login) {
                    // Dropping ForgotPassword first means Back from Login cannot return to it. If
                    // ForgotPassword was opened from Login, that Login entry is then on top and
                    // launchSingleTop reuses it, so there is no second Login.
                    popUpTo(LorroliaDestination.ForgotPassword) { inclusive = true }
                    launchSingleTop = true
                }
            },
        )
    }
    // Registration shares the same onAuthenticated callback as Login, so both paths finish sign-in
    // the same way.
    composable<LorroliaDestination.Register> {
        AuthRegisterScreen(
            authRepository = authRepository,
            onBack = { navController.popBackStack() },
            onOpenLogin = { navController.navigate(LorroliaDestination.Login) { launchSingleTop = true } },
            onAuthenticated = onAuthenticated,
        )
    }
    // Main signed-in hub, with one navigation callback for each feature reachable from the dialog
    // list.
    composable<LorroliaDestination.Dialogs> {
        // Voice callbacks clean their arguments before building AdvancedVoiceTopic. A room id is
        // trimmed, and a blank one becomes null, so " abc " becomes "abc" and "   " becomes null.
        // A negative group id also becomes null, so -1 gives groupId = null. The direct-room
        // variant always sends groupId = null.
        DialogsScreen(
            app = app,
            user = user,
            onFetchSparkBalance = onFetchSparkBalance,
            onSignOut = {
                onLogout()
                navController.navigate(LorroliaDestination.Welcome) {
                    // onLogout runs before this navigate, so the session is cleared before Welcome
                    // appears. Popping up to the graph id inclusive empties the whole back stack,
                    // so Back on Welcome cannot return to signed-in screens.
                    popUpTo(navController.graph.id) { inclusive = true }
                    launchSingleTop = true
                }
            },
            onOpenPeople = {
                navController.navigate(LorroliaDestination.People) { launchSingleTop = true }
            },
            onOpenMusic = {
                navController.navigate(LorroliaDestination.Music()) { launchSingleTop = true }
            },
            onOpenGroupInfo = { groupId ->
                navController.navigate(LorroliaDestination.GroupChat(groupId)) { launchSingleTop = true }
            },
            onOpenDirectChat = { peerId, peerLabel ->
                navController.navigate(
                    LorroliaDestination.DmChat(
                        peerId = peerId,
                        peerLabel = peerLabel,
                    )
                ) {
                    // launchSingleTop only stops a duplicate when DmChat is already the top entry.
                    // Opening a second peer still pushes a new chat entry.
                    launchSingleTop = true
                }
            },
            onOpenAdvancedChatTopics = {
                navController.navigate(LorroliaDestination.AdvancedChatTopics) { launchSingleTop = true }
            },
            onOpenAdvancedVoiceTopic = { voiceGroupId, voiceRoomId ->
                navController.navigate(
                    LorroliaDestination.AdvancedVoiceTopic(
                        roomId = voiceRoomId?.trim()?.takeIf { it.isNotBlank() },
                        groupId = voiceGroupId?.takeIf { it >= 0L },
                    )
                ) {
                    launchSingleTop = true
                }
            },
            onOpenDirectVoiceRoom = { voiceRoomId ->
                navController.navigate(
                    LorroliaDestination.AdvancedVoiceTopic(
                        roomId = voiceRoomId.trim().takeIf { it.isNotBlank() },
                        groupId = null,
                    )
                ) {
                    launchSingleTop = true
                }
            },
            onOpenHistoryTransfer = {
                navController.navigate(LorroliaDestination.HistoryTransfer) { launchSingleTop = true }
            },
            onOpenDiscover = {
                navController.navigate(LorroliaDestination.Discover()) { launchSingleTop = true }
            },
            onOpenChatMedia = { peerId, peerLabel, topic, groupMode ->
                navController.navigate(
                    LorroliaDestination.ChatMedia(
                        peerId = peerId,
                        peerLabel = peerLabel,
                        topic = topic,
                        groupMode = groupMode,
                    )
                ) { launchSingleTop = true }
            },
            onOpenSettings = {
                navController.navigate(LorroliaDestination.Settings) { launchSingleTop = true }
            },
        )
    }
    // Direct chat for one peer, with the peer id and label taken from the DmChat route.
    composable<LorroliaDestination.DmChat> { entry ->
        val dest = entry.toRoute<LorroliaDestination.DmChat>()
        // forceSingleChatMode is always true here, and the peer label is passed as the title
        // prefix. Media opened from here is always requested with groupMode = false, since this is
        // a one-to-one chat.
        DirectChatTabHost(
            app = app,
            user = user,
            initialPeerId = dest.peerId,
            initialTitlePrefix = dest.peerLabel,
            onFetchSparkBalance = onFetchSparkBalance,
            onOpenUserProfile = { userId ->
                navController.navigate(LorroliaDestination.UserProfile(userId)) { launchSingleTop = true }
            },
            onOpenChatMedia = { peerId, peerLabel, topic ->
                navController.navigate(
                    LorroliaDestination.ChatMedia(
                        peerId = peerId,
                        peerLabel = peerLabel,
                        topic = topic,
                        groupMode = false,
                    ),
                ) {
                    // The media gallery is reached with the DmChat peer and topic, so Back from it
                    // returns to this chat.
                    launchSingleTop = true
                }
            },
            onOpenDirectVoiceRoom = { voiceRoomId ->
                navController.navigate(
                    LorroliaDestination.AdvancedVoiceTopic(
                        roomId = voiceRoomId.trim().takeIf { it.isNotBlank() },
                        groupId = null,
                    )
                ) { launchSingleTop = true }
            },
            forceSingleChatMode = true,
        )
    }
    // Topic-based chat list. It opens direct chats and group chats through the same destinations
    // the Dialogs hub uses.
    composable<LorroliaDestination.AdvancedChatTopics> {
        AdvancedChatTopicsTabHost(
            app = app,
            user = user,
            onFetchSparkBalance = onFetchSparkBalance,
            onOpenDirectChat = { peerId, peerLabel ->
                navController.navigate(
                    LorroliaDestination.DmChat(
                        peerId = peerId,
                        peerLabel = peerLabel,
                    )
                ) { launchSingleTop = true }
            },
            onOpenGroupInfo = { groupId ->
                navController.navigate(LorroliaDestination.GroupChat(groupId)) { launchSingleTop = true }
            },
        )
    }
    // The voice screen gets no route fields here. Back is a plain pop, so it returns to whichever
    // chat, group or profile opened it.
    composable<LorroliaDestination.AdvancedVoiceTopic> {
        AdvancedVoiceTopicScreen(
            app = app,
            user = user,
            onFetchSparkBalance = onFetchSparkBalance,
            onBackToChat = { navController.popBackStack() },
        )
    }
    // Group chat, started on the groupId carried by the route.
    composable<LorroliaDestination.GroupChat> {
        val dest = it.toRoute<LorroliaDestination.GroupChat>()
        // Unlike the Dialogs callback, onVoiceRoom here passes roomId and groupId through
        // unchanged, without trimming or the negative-id check.
        GroupChatMessengerScreen(
            app = app,
            user = user,
            initialGroupId = dest.groupId,
            onFetchSparkBalance = onFetchSparkBalance,
            onBack = { navController.popBackStack() },
            onVoiceRoom = { voiceGroupId, voiceRoomId ->
                navController.navigate(
                    LorroliaDestination.AdvancedVoiceTopic(
                        roomId = voiceRoomId,
                        groupId = voiceGroupId,
                    )
                ) { launchSingleTop = true }
            },
            onDmCallSignalSent = { fromUserId, toUserId, payload ->
                if (
                    fromUserId > 0L &&
                    toUserId > 0L &&
                    toUserId != fromUserId &&
                    payload.startsWith("al1:")
                ) {
                    // The app is told about a call signal only when both user ids are positive,
                    // the sender and receiver differ and the payload starts with "al1:". For
                    // example, from=5, to=5 is skipped, and from=5, to=7 with an "al1:" payload
                    // notifies. Any other payload is ignored here.
                    app.notifyIncomingCallSignalFromServer(
                        fromUserId = fromUserId,
                        toUserId = toUserId,
                    )
                }
            },
            onOpenGroupMedia = { peerId, peerLabel ->
                navController.navigate(
                    LorroliaDestination.ChatMedia(
                        peerId = peerId,
                        peerLabel = peerLabel,
                        topic = "",
                        groupMode = true,
                    ),
                ) {
                    // Group media opens with an empty topic and groupMode = true, which tells the
                    // gallery to treat peerId as a group.
                    launchSingleTop = true
                }
            },
            onOpenFriendDiscover = {
                navController.navigate(LorroliaDestination.Discover()) { launchSingleTop = true }
            },
            onOpenCreateChannel = {
                navController.navigate(LorroliaDestination.Channel()) { launchSingleTop = true }
            },
            onOpenManageChannel = { channelId ->
                navController.navigate(LorroliaDestination.ChannelManage(channelId)) { launchSingleTop = true }
            },
        )
    }
    // Discovery screen. targetUserId from the route is passed as initialFriendThenUserId, and it
    // is null when Discover() is built with no argument.
    composable<LorroliaDestination.Discover> {
        val dest = it.toRoute<LorroliaDestination.Discover>()
        // The channel click handler trims and lowercases the id before building Channel, so " News
        // " and "news" lead to the same focusChannelId.
        DiscoverScreen(
            app = app,
            initialFriendThenUserId = dest.targetUserId,
            onBack = { navController.popBackStack() },
            onBackToMessages = {
                navController.navigate(LorroliaDestination.Dialogs) {
                    // Returning to messages rebuilds the stack from scratch with Dialogs as the
                    // only entry, instead of popping back through the screens in between.
                    popUpTo(navController.graph.id) { inclusive = true }
                    launchSingleTop = true
                }
            },
            onOpenUserProfile = { userId ->
                navController.navigate(LorroliaDestination.UserProfile(userId)) {
                    launchSingleTop = true
                }
            },
            onChannelClick = { channelId ->
                navController.navigate(LorroliaDestination.Channel(channelId.trim().lowercase())) {
                    launchSingleTop = true
                }
            },
            onOpenChannelComposer = {
                navController.navigate(LorroliaDestination.Channel()) { launchSingleTop = true }
            },
        )
    }
    // Channel feed with its own Scaffold. focusChannelId is null when the route was built with
    // Channel(), which is how the create-channel actions reach it.
    composable<LorroliaDestination.Channel> {
        val dest = it.toRoute<LorroliaDestination.Channel>()
        // This state is remembered per back stack entry. It starts empty, and the content writes
        // to it through onPostCountLabelChanged. The top bar reads it as the subtitle, so the
        // header shows the post count that ChannelsScreen reports.
        var channelHeaderSubtitle by remember { mutableStateOf("") }
        // The Scaffold's padding is passed to ChannelsScreen as contentPadding, so the list lays
        // out below the top bar and inside the system-bar insets.
        Scaffold(
            containerColor = AppTheme.colors.bg,
            contentWindowInsets = WindowInsets.systemBars,
            topBar = {
                ChannelScreenTopBar(
                    app = app,
                    focusedChannelId = dest.focusChannelId,
                    currentUserId = user.id,
                    onBack = { navController.popBackStack() },
                    onOpenEditor = { channelId ->
                        navController.navigate(LorroliaDestination.ChannelManage(channelId)) { launchSingleTop = true }
                    },
                    subtitle = channelHeaderSubtitle,
                )
            },
        ) { pad ->
            ChannelsScreen(
                app = app,
                focusedChannelId = dest.focusChannelId,
                currentUserId = user.id,
                onFetchSparkBalance = onFetchSparkBalance,
                onBack = { navController.popBackStack() },
                onOpenEditor = { channelId ->
                    navController.navigate(LorroliaDestination.ChannelManage(channelId)) { launchSingleTop = true }
                },
                onPostCountLabelChanged = { channelHeaderSubtitle = it },
                contentPadding = pad,
            )
        }
    }
    // Channel editor for the channelId in the route. It is reached from the group chat screen and
    // from both the top bar and the content of the channel feed.
    composable<LorroliaDestination.ChannelManage> {
        val dest = it.toRoute<LorroliaDestination.ChannelManage>()
        ChannelManageScreen(
            app = app,
            channelId = dest.channelId,
            onBack = { navController.popBackStack() },
        )
    }
    // The gallery takes peer, group mode and topic from the route. peerLabel is carried in
    // ChatMedia but not passed to this screen.
    composable<LorroliaDestination.ChatMedia> {
        val dest = it.toRoute<LorroliaDestination.ChatMedia>()
        ChatMediaGalleryScreen(
            app = app,
            initialPeerId = dest.peerId,
            initialGroupMode = dest.groupMode,
            initialTopic = dest.topic,
            onBack = { navController.popBackStack() },
        )
    }
    // Group info screen. Its voice callback builds AdvancedVoiceTopic the same way as GroupChat,
    // with the arguments passed through raw.
    composable<LorroliaDestination.GroupInfo> { it ->
        val dest = it.toRoute<LorroliaDestination.GroupInfo>()
        GroupChatInfoScreen(
            app = app,
            user = user,
            initialGroupId = dest.groupId,
            onFetchSparkBalance = onFetchSparkBalance,
            onBack = { navController.popBackStack() },
            onVoiceRoom = { voiceGroupId, voiceRoomId ->
                navController.navigate(
                    LorroliaDestination.AdvancedVoiceTopic(
                        roomId = voiceRoomId,
                        groupId = voiceGroupId,
                    )
                ) { launchSingleTop = true }
            },
        )
    }
    // Music screen. trackId comes from the route and is whatever default Music() carries when the
    // Dialogs hub opens it without one.
    composable<LorroliaDestination.Music> {
        val dest = it.toRoute<LorroliaDestination.Music>()
        ProfileMusicScreen(
            app = app,
            user = user,
            initialTrackId = dest.trackId,
            onOpenUserProfile = { userId ->
                navController.navigate(LorroliaDestination.UserProfile(userId)) { launchSingleTop = true }
            },
            onBack = { navController.popBackStack() },
        )
    }
    // Settings passes a no-op for onFetchSparkBalance, so a balance refresh started here does not
    // reach the caller's handler.
    composable<LorroliaDestination.Settings> {
        SettingsScreen(
            app = app,
            user = user,
            onFetchSparkBalance = {},
            onSignOut = {
                onLogout()
                navController.navigate(LorroliaDestination.Welcome) {
                    // Same sign-out sequence as Dialogs: logout first, then clear the whole stack
                    // and show Welcome.
                    popUpTo(navController.graph.id) { inclusive = true }
                    launchSingleTop = true
                }
            },
            onBackToMessages = { navController.popBackStack() },
            onOpenPeople = { navController.navigate(LorroliaDestination.People) { launchSingleTop = true } },
        )
    }
    // People list. Back is a pop, which returns to Dialogs or Settings depending on which one
    // opened it.
    composable<LorroliaDestination.People> {
        PeopleScreen(
            app = app,
            onBackToMessages = { navController.popBackStack() },
            onOpenUserProfile = { userId ->
                navController.navigate(LorroliaDestination.UserProfile(userId)) { launchSingleTop = true }
            },
        )
    }
    // Profile of another user, with the viewer passed as currentUser so the screen can tell the
    // two apart.
    composable<LorroliaDestination.UserProfile> {
        val dest = it.toRoute<LorroliaDestination.UserProfile>()
        // The direct-chat hint becomes the DmChat peerLabel. The voice room id is forwarded
        // without the trim and blank check that the Dialogs and chat callbacks apply.
        UserProfileScreen(
            app = app,
            currentUser = user,
            profileUserId = dest.userId,
            onFetchSparkBalance = onFetchSparkBalance,
            onBack = { navController.popBackStack() },
            onOpenDirectChat = { peerId, hint ->
                navController.navigate(
                    LorroliaDestination.DmChat(peerId = peerId, peerLabel = hint),
                ) { launchSingleTop = true }
            },
            onVoiceRoom = { roomId ->
                navController.navigate(
                    LorroliaDestination.AdvancedVoiceTopic(
                        roomId = roomId,
                        groupId = null,
                    )
                ) { launchSingleTop = true }
            },
        )
    }
    // Both back actions pop a single entry, so "back to profile" and "back to messages" end up on
    // the same previous screen.
    composable<LorroliaDestination.SparksShop> {
        SparksShopScreen(
            app = app,
            user = user,
            onFetchSparkBalance = onFetchSparkBalance,
            onBackToProfile = { navController.popBackStack() },
            onBackToMessages = { navController.popBackStack() },
        )
    }
    // As with the shop, both back callbacks here just pop one entry.
    composable<LorroliaDestination.HistoryTransfer> {
        HistoryTransferScreen(
            app = app,
            user = user,
            onFetchSparkBalance = onFetchSparkBalance,
            onBackToProfile = { navController.popBackStack() },
            onBackToMessages = { navController.popBackStack() },
        )
    }
    composable<LorroliaDestination.ChatPlaceholder> { it ->
        val workstream = it.toRoute<LorroliaDestination.ChatPlaceholder>().workstream
        Box(Modifier.fillMaxSize()) {
            // The back chip is drawn in the Box before the Column, so it sits under the full-size
            // column in z-order but stays visible because the column has no background.
            BackChip(label = "Чаты", onClick = { navController.popBackStack() })
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The workstream value from the route is inserted into the centered message, with
                // 32dp padding so long names wrap inside the screen edges.
                Text(
                    text = "Режим «$workstream» после синхронизации подключим к ленте и списку диалогов.",
                    style = LorroliaTypography.BodyM,
                    color = AppTheme.colors.textSecondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(32.dp),
                )
            }
        }
    }
}
