/*
 * UI tests for channels and groups. Setup goes through HTTP (create channel, post, subscribe),
 * then the screen is opened with a signed-in account and driven. Most tests then check the result
 * against the server again with Accounts.call or Accounts.status. openChannel and openManage enter
 * through the channel's public link, so each test starts on the channel screen. Waits poll either
 * the semantics tree or the latest Robolectric toast, within 15 s.
 */
package ru.lorrolia.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.test.StandardTestDispatcher
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.lorrolia.stubs.android.SpeakerStandIn

/** Channels: feed, post interactions, publishing, management, discover / create / join. */
@RunWith(StandInRunner::class)
class ChannelsTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    // Effects resume on the test's main thread (as on a device), not on the IO thread that answered: the toasts need its Looper.
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * The slug builds the public link used by openChannel and share. The title is kept only so
     * tests can find the channel's text on screen.
     */
    private data class Channel(val id: String, val slug: String, val title: String)

    /**
     * Both the title and the slug get nanoTime suffixes, so channels from different tests never
     * clash in search or by link.
     */
    private fun createChannel(owner: Accounts.Account, title: String = "Канал " + System.nanoTime()): Channel {
        val c = Accounts.call("POST", "channels", JSONObject().put("title", title).put("slug", "ch-" + System.nanoTime()), owner.token)
            .getJSONObject("channel")
        return Channel(c.getString("id"), c.getString("slug"), title)
    }

    /**
     * Returns the new post's id for later API checks.
     */
    private fun post(owner: Accounts.Account, channel: Channel, body: JSONObject): String =
        Accounts.call("POST", "channels/${channel.id}/posts", body, owner.token).getJSONObject("post").getString("id")

    private fun subscribe(account: Accounts.Account, channel: Channel) =
        Accounts.call("POST", "channels/${channel.id}/subscribe", JSONObject(), account.token)

    private fun channelAs(account: Accounts.Account, channel: Channel) =
        Accounts.call("GET", "channels/${channel.id}", token = account.token)

    /** Opens [channel] through its public link, as signed-in [account]. */
    private fun openChannel(account: Accounts.Account, channel: Channel): ActivityScenario<MainActivity> {
        signIn(account)
        val scenario = launchApp(Uri.parse("https://invite.example/c/${channel.slug}"))
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Меню канала").fetchSemanticsNodes().isNotEmpty() }
        compose.waitForText("Подписчиков:")
        return scenario
    }

    /**
     * Only the most recent toast is compared. A second wait for the same text passes at once
     * unless ShadowToast.reset runs in between.
     */
    private fun waitForToast(text: String) = compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Counts every node with the text, input fields included.
     */
    private fun waitGone(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** A shown text that is not in an input field (a post, a row). */
    private fun shown(text: String) = hasText(text) and !hasSetTextAction()

    /**
     * Uses `shown`, so text typed into a field does not satisfy the wait early.
     */
    private fun waitForShown(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(shown(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens the channel's overflow menu and taps the named item. Fails if the item text is not
     * unique.
     */
    private fun openMenuItem(item: String) {
        compose.onNodeWithContentDescription("Меню канала").performClick()
        compose.onNodeWithText(item).performClick()
    }

    // ---------------------------------------------------------------- I5 and I1: discover, create, open, live

    @Test
    fun createChannelFromMenuOpensItAndShowsPostsLive() {
        val me = Accounts.level1()
        signIn(me)
        launchApp()
        compose.waitForText("Каналы")
        compose.onNodeWithContentDescription("Создать или добавить").performClick()
        compose.onNodeWithText("Создать канал").performClick()
        compose.waitForText("Новый канал")
        // More than one node has the label "Название" while the dialog is open. The test types
        // into the last one.
        compose.onAllNodesWithText("Название").onLast().performTextInput("Мой канал")
        compose.onNodeWithText("Создать").performClick()
        compose.waitForText("Пока нет публикаций")
        compose.onNodeWithText("Мой канал").assertExists()
        // A new account owns only this channel, so the first entry in its list is the one just
        // created.
        val id = Accounts.call("GET", "channels", token = me.token).getJSONArray("channels").getJSONObject(0).getString("id")
        // The post is made over HTTP while the screen is open. It must then appear without a
        // reopen. The empty slug is fine, because post uses only the id.
        post(me, Channel(id, "", "Мой канал"), JSONObject().put("text", "пришло по сокету"))
        compose.waitForText("пришло по сокету")
    }

    @Test
    fun discoverFindsChannelByNameAndOpensIt() {
        val owner = Accounts.level1()
        val channel = createChannel(owner, "Находка " + System.nanoTime())
        signIn(Accounts.level1())
        launchApp()
        compose.waitForText("Каналы")
        compose.onNodeWithContentDescription("Создать или добавить").performClick()
        compose.onNodeWithText("Создать канал").performClick()
        // Cancelling the create dialog leaves the list. The typed channel title is expected to
        // find the channel, whose counter shows 1 (the owner).
        compose.onNodeWithText("Отмена").performClick()
        compose.onNodeWithText("Название").performTextInput(channel.title)
        compose.waitForText("Подписчиков: 1")
        // `shown` skips the search field that holds the same title.
        compose.onNode(shown(channel.title)).performClick()
        compose.waitForText("Подписаться")
    }

    @Test
    fun createGroupFromMenuOpensIt() {
        signIn(Accounts.level1())
        launchApp()
        compose.waitForText("Каналы")
        compose.onNodeWithContentDescription("Создать или добавить").performClick()
        compose.onNodeWithText("Создать чат").performClick()
        compose.waitForText("Новая группа")
        compose.onAllNodesWithText("Название").onLast().performTextInput("Моя группа")
        compose.onNodeWithText("Создать").performClick()
        // Waits until the list heading is gone, meaning the new group's screen has replaced the
        // list.
        waitGone("Каналы и группы")
        compose.onNodeWithText("Моя группа").assertExists()
    }

    @Test
    fun joinByInviteLinkOpensTheGroup() {
        val owner = Accounts.level1()
        val group = Accounts.call("POST", "group-chats", JSONObject().put("title", "Закрытая группа").put("accessType", "private"), owner.token)
            .getJSONObject("chat").getString("id")
        // Creates a private group and a one-time invite with up to 5 uses. The token is then
        // pasted as a full invite link.
        val token = Accounts.call("POST", "group-chats/$group/invite/one-time", JSONObject().put("maxUses", 5), owner.token).getString("token")
        val me = Accounts.level1()
        signIn(me)
        launchApp()
        compose.waitForText("Каналы")
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Вступить по ссылке").performClick()
        compose.onNodeWithText("Ссылка или код").performTextInput("https://invite.example/invite?token=$token")
        compose.onNodeWithText("Вступить").performClick()
        compose.waitForText("Закрытая группа")
        // A 200 on the group proves the join reached the server.
        assertEquals(200, Accounts.status("GET", "group-chats/$group", me.token))
    }

    // ---------------------------------------------------------------- I1: feed

    @Test
    fun channelLinkOpensBySlugAndSubscribeThenUnsubscribe() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        val me = Accounts.level1()
        openChannel(me, channel)
        compose.waitForText("Подписаться")
        compose.onNodeWithText("Подписаться").performClick()
        // 2 means the owner plus this subscriber. The subscribe button must then be gone.
        compose.waitForText("Подписчиков: 2")
        compose.onNodeWithText("Подписаться").assertDoesNotExist()
        assertTrue(channelAs(me, channel).getJSONObject("channel").getBoolean("isSubscribed"))
        openMenuItem("Отписаться")
        compose.waitForText("Подписаться")
        assertFalse(channelAs(me, channel).getJSONObject("channel").getBoolean("isSubscribed"))
    }

    @Test
    fun scrollingUpLoadsOlderPosts() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        // 35 posts with zero-padded texts, post-01 to post-35. post-35 is the newest, and the feed
        // opens on it.
        for (i in 1..35) post(owner, channel, JSONObject().put("text", "post-%02d".format(i)))
        openChannel(Accounts.level1(), channel)
        compose.waitForText("post-35")
        val feed = compose.onNode(hasScrollToIndexAction())
        // Scrolling to index 34 fails while fewer items are loaded. It is retried until older
        // posts arrive, then post-01 must be visible.
        feed.performScrollToIndex(29)
        compose.waitUntil(15_000) { runCatching { feed.performScrollToIndex(34) }.isSuccess }
        compose.waitForText("post-01")
    }

    @Test
    @Config(shadows = [SpeakerStandIn::class])
    fun subscriberPlaysAVideoPost() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        // A 30 s PCM clip in a video post: the host has no video decoder, and its sound track plays through the same player.
        val (uploadId) = Groups.upload(owner, "clip.wav", "audio/wav", "video", DirectMessagesTest.wav(30_000))
        post(owner, channel, JSONObject().put("text", "клип").put("uploadIds", JSONArray().put(uploadId)))
        val me = Accounts.level1()
        subscribe(me, channel)
        openChannel(me, channel)
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Смотреть видео").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Смотреть видео").performClick()
        // The player's thread waits on the host's clock, which only a new frame moves: it is moved here while the clip loads.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            compose.onAllNodesWithContentDescription("Смотреть видео").fetchSemanticsNodes().isEmpty()
        }
        // The file-type placeholder must not be shown for the clip.
        compose.onNodeWithText("📎 Видео").assertDoesNotExist()
    }

    // ---------------------------------------------------------------- I2: post interactions

    @Test
    fun reactionFromPostActionsShowsOnThePost() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        val postId = post(owner, channel, JSONObject().put("text", "нравится?"))
        val me = Accounts.level1()
        subscribe(me, channel)
        openChannel(me, channel)
        compose.waitForText("нравится?")
        compose.onNodeWithText("нравится?").performClick()
        // The reaction picker opens from tapping the post. Tapping the counted reaction again must
        // remove it. The API then reports no reactions on that post.
        compose.onNodeWithText("🔥").performClick()
        compose.waitForText("🔥 1")
        compose.onNodeWithText("🔥 1").performClick()
        waitGone("🔥 1")
        val posts = Accounts.call("GET", "channels/${channel.id}/posts", token = me.token).getJSONArray("posts")
        assertEquals(postId, posts.getJSONObject(0).getString("id"))
        assertEquals(0, posts.getJSONObject(0).getJSONArray("reactions").length())
    }

    @Test
    fun pollVoteCountsAndTakesBack() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        post(owner, channel, JSONObject().put("poll", JSONObject().put("question", "Чай или кофе?").put("options", JSONArray().put("Чай").put("Кофе"))))
        val me = Accounts.level1()
        subscribe(me, channel)
        openChannel(me, channel)
        compose.waitForText("Кофе")
        // Tapping the same option again takes the vote back, so the total returns to 0.
        compose.onNodeWithText("Кофе").performClick()
        compose.waitForText("Проголосовали: 1")
        compose.onNodeWithText("100% · 1").assertExists()
        compose.onNodeWithText("Кофе").performClick()
        compose.waitForText("Проголосовали: 0")
    }

    @Test
    fun commentAddDeleteAndOpenAuthor() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        val postId = post(owner, channel, JSONObject().put("text", "обсудим"))
        // The owner's comment is made over HTTP, so the post shows a count of 1 before the
        // subscriber opens it.
        Accounts.call("POST", "channel-posts/$postId/comments", JSONObject().put("text", "от владельца"), owner.token)
        val me = Accounts.level1()
        subscribe(me, channel)
        openChannel(me, channel)
        compose.waitForText("💬 1")
        compose.onNodeWithText("💬 1").performClick()
        compose.waitForText("от владельца")
        compose.onNodeWithText("Комментарий").performTextInput("мой ответ")
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitForShown("мой ответ")
        // The subscriber deletes only their own comment. The owner's comment stays, and its count
        // returns to 1.
        compose.onNodeWithContentDescription("Удалить комментарий").performClick()
        waitGone("мой ответ")
        compose.onNodeWithText("Закрыть").performClick()
        compose.waitForText("💬 1")
        compose.onNodeWithText("💬 1").performClick()
        compose.waitForText("от владельца")
        // Tapping a comment's author opens their profile, identified by "ID <displayId>".
        compose.onNodeWithText("от владельца").performClick()
        compose.waitForText("ID ${owner.displayId}")
    }

    @Test
    fun giveawayEnteredBySubscriberAndDrawnByOwner() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        val postId = post(owner, channel, JSONObject().put("giveaway", JSONObject().put("title", "Приз").put("winnersCount", 1)))
        val me = Accounts.level1()
        subscribe(me, channel)
        openChannel(me, channel)
        compose.waitForText("Участвовать")
        compose.onNodeWithText("Участвовать").performClick()
        compose.waitForText("Вы участвуете")
        compose.waitForText("Участников: 1")
        // A subscriber tapping the draw gets a rights-error toast. The owner then draws over HTTP,
        // and the channel is reopened so the result loads.
        compose.onNodeWithText("Подвести итоги").performClick()
        waitForToast("Недостаточно прав")
        Accounts.call("POST", "channel-posts/$postId/giveaway-draw", JSONObject(), owner.token)
        openChannel(me, channel)
        compose.waitForText("Победители: ${me.displayId}")
    }

    @Test
    fun shareSendsTheChannelLink() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        openChannel(Accounts.level1(), channel)
        openMenuItem("Поделиться")
        // Share starts a chooser. The actual send intent is inside EXTRA_INTENT, and its text must
        // end with the channel's public link.
        val chooser = shadowOf(app).nextStartedActivity
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://invite.example/c/${channel.slug}"))
    }

    // ---------------------------------------------------------------- I3: publish, edit, delete, schedule

    @Test
    fun ownerPublishesEditsAndDeletesPost() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        openChannel(owner, channel)
        compose.waitForText("Публикация")
        compose.onNodeWithText("Публикация").performTextInput("черновик")
        compose.onNodeWithContentDescription("Опубликовать").performClick()
        waitForShown("черновик")
        // Tapping the post opens its actions. The editor is then matched by hasSetTextAction, so
        // the replacement goes into the field and not into the post itself.
        compose.onNode(shown("черновик")).performClick()
        compose.onNodeWithText("Изменить публикацию").performClick()
        compose.onNode(hasSetTextAction() and hasText("черновик")).performTextReplacement("исправлено")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitForText("исправлено")
        val posts = Accounts.call("GET", "channels/${channel.id}/posts", token = owner.token).getJSONArray("posts")
        assertEquals("исправлено", posts.getJSONObject(0).getString("text"))
        compose.onNodeWithText("исправлено").performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitForText("Пока нет публикаций")
        assertEquals(0, Accounts.call("GET", "channels/${channel.id}/posts", token = owner.token).getJSONArray("posts").length())
    }

    @Test
    fun scheduledPostPublishedNowOrDeletedFromQueue() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        openChannel(owner, channel)
        compose.waitForText("Публикация")
        // Each text is typed, the schedule button is tapped and publishing is confirmed. Reset
        // clears the first toast, so the second wait really waits for a new one.
        for (text in listOf("позже-1", "позже-2")) {
            compose.onNodeWithText("Публикация").performTextInput(text)
            compose.onNodeWithContentDescription("Отложить пост").performClick()
            compose.onNodeWithText("Опубликовать").performClick()
            waitForToast("Пост отложен")
            ShadowToast.reset()
        }
        // A scheduled post must not appear in the feed.
        compose.onNodeWithText("позже-1").assertDoesNotExist()
        openMenuItem("Управление каналом")
        compose.onNodeWithText("Публикация").performClick()
        compose.waitForText("позже-2")
        // The first "Сейчас" belongs to позже-1, which is published at once. The click action is
        // invoked directly instead of by a touch. The only "Удалить" left then belongs to позже-2,
        // so the queue empties and the server holds exactly one post.
        compose.onAllNodesWithText("Сейчас").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitGone("позже-1")
        compose.onNodeWithText("Удалить").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Очередь пуста")
        val posts = Accounts.call("GET", "channels/${channel.id}/posts", token = owner.token).getJSONArray("posts")
        assertEquals(1, posts.length())
        assertEquals("позже-1", posts.getJSONObject(0).getString("text"))
    }

    @Test
    fun pickedPhotoIsPublishedAsMediaPost() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        val scenario = openChannel(owner, channel)
        compose.waitForText("Публикация")
        compose.onNodeWithContentDescription("Добавить").performClick()
        compose.onNodeWithText("Фото или видео").performClick()
        // The picker is answered with a PNG written into the cache directory. The composer then
        // counts one attachment.
        scenario.answerPicker(File(app.cacheDir, "photo.png").apply { writeBytes(Groups.png) })
        compose.waitForText("Вложений: 1")
        compose.onNodeWithContentDescription("Опубликовать").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Фото").fetchSemanticsNodes().isNotEmpty() }
        val item = Accounts.call("GET", "channels/${channel.id}/posts", token = owner.token).getJSONArray("posts")
            .getJSONObject(0).getJSONArray("mediaItems").getJSONObject(0)
        assertEquals("photo", item.getString("kind"))
        // The stored photo is downloaded again by its storage key and must match byte for byte.
        assertTrue(Groups.png.contentEquals(Groups.media(item.getString("storageKey"), owner)))
    }

    // ---------------------------------------------------------------- I4: management

    private fun openManage(owner: Accounts.Account, channel: Channel, tab: String? = null): ActivityScenario<MainActivity> {
        // Opens the channel, then its management screen. A tab name, if given, is tapped after the
        // screen is shown.
        val scenario = openChannel(owner, channel)
        openMenuItem("Управление каналом")
        compose.waitForText("Управление каналом")
        if (tab != null) compose.onNodeWithText(tab).performClick()
        return scenario
    }

    @Test
    fun settingsSaveTitleAndPrivacy() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        openManage(owner, channel)
        compose.waitForText("Сменить аватар")
        compose.onNode(hasSetTextAction() and hasText(channel.title)).performTextReplacement("Новое имя")
        // The single switch on the settings tab, which the assertion expects to make the channel
        // private.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Сохранить").performClick()
        waitForToast("Сохранено")
        val c = channelAs(owner, channel).getJSONObject("channel")
        assertEquals("Новое имя", c.getString("title"))
        assertTrue(c.getBoolean("isPrivate"))
    }

    @Test
    fun pickedImageBecomesTheChannelAvatar() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        val scenario = openManage(owner, channel)
        compose.waitForText("Сменить аватар")
        compose.onNodeWithText("Сменить аватар").performClick()
        scenario.answerPicker(File(app.cacheDir, "avatar.png").apply { writeBytes(Groups.png) })
        waitForToast("Аватар обновлён")
        val key = channelAs(owner, channel).getJSONObject("channel").getString("avatarStorageKey")
        assertTrue(Groups.png.contentEquals(Groups.media(key, owner)))
    }

    @Test
    fun subscribersGetRoleAndAreBlocked() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        val member = Accounts.level1()
        subscribe(member, channel)
        openManage(owner, channel, "Подписчики")
        compose.waitForText(member.displayId)
        // Giving the author role shows "Снять роль". The member's own channel response must then
        // allow posting.
        compose.onNodeWithText("Автор").performClick()
        compose.waitForText("Снять роль")
        assertTrue(channelAs(member, channel).getBoolean("canPost"))
        // Blocking removes the row. A fresh subscribe over HTTP then fails, and the 403 is read
        // from call's exception message.
        compose.onNodeWithText("Блок").performClick()
        waitGone(member.displayId)
        val again = runCatching { subscribe(member, channel) }.exceptionOrNull()
        assertTrue(again?.message.orEmpty().contains(": 403 "))
    }

    @Test
    fun subscriberRemovedAndProfileOpensFromTheList() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        val member = Accounts.level1()
        subscribe(member, channel)
        openManage(owner, channel, "Подписчики")
        compose.waitForText(member.displayId)
        // Rows in subscription order: the owner first, then the member.
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        waitGone(member.displayId)
        assertFalse(channelAs(member, channel).getJSONObject("channel").getBoolean("isSubscribed"))
        subscribe(member, channel)
        // Leaving for the settings tab and coming back reloads the list, which now includes the
        // member's new subscription.
        compose.onNodeWithText("Настройки").performClick()
        compose.onNodeWithText("Подписчики").performClick()
        compose.waitForText(member.displayId)
        compose.onNode(shown(member.displayId)).performClick()
        compose.waitForText("ID ${member.displayId}")
    }

    @Test
    fun invitesCreateSwitchOffAndDelete() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        openManage(owner, channel, "Приглашения")
        compose.waitForText("Приглашений нет")
        compose.onNodeWithText("Создать приглашение").performClick()
        compose.waitForText("/invite?token=")
        // A lambda, so each call fetches the invites from the server again.
        val invites = { Accounts.call("GET", "channels/${channel.id}/invites", token = owner.token).getJSONArray("invites") }
        compose.onNode(isToggleable()).performClick()
        // Polls until the server reports the first invite inactive after the switch is toggled.
        compose.waitUntil(15_000) { !invites().getJSONObject(0).getBoolean("isActive") }
        compose.onNodeWithText("Удалить").performClick()
        compose.waitForText("Приглашений нет")
        assertEquals(0, invites().length())
    }

    @Test
    fun publishingSwitchTurnsCommentsOff() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        openManage(owner, channel, "Публикация")
        compose.waitForText("Очередь пуста")
        // The switches in order: author signature, comments, reactions, offensive filter.
        compose.onAllNodes(isToggleable())[1].performClick()
        // Polls the server until comments are reported disabled.
        compose.waitUntil(15_000) {
            !Accounts.call("GET", "channels/${channel.id}/tools-settings", token = owner.token).getJSONObject("settings").getBoolean("commentsEnabled")
        }
    }

    @Test
    fun statisticsShowSubscribersAndPosts() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        subscribe(Accounts.level1(), channel)
        post(owner, channel, JSONObject().put("text", "для статистики"))
        openManage(owner, channel, "Статистика")
        compose.waitForText("Лучшие посты")
        compose.onNodeWithText("для статистики").assertExists()
        // The statistics tab must list the post among the best posts and show "+1" after the one
        // extra subscription.
        compose.onNodeWithText("+1").assertExists()
    }

    @Test
    fun deleteChannelReturnsToChatList() {
        val owner = Accounts.level1()
        val channel = createChannel(owner)
        openManage(owner, channel)
        compose.waitForText("Удалить канал")
        // The click action is invoked directly. The "Удалить" that follows is the confirmation.
        compose.onNodeWithText("Удалить канал").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Удалить").performClick()
        compose.waitForText("Каналы")
        // After deletion the owner gets 404 for the channel, and the app is back on the chat list.
        assertEquals(404, Accounts.status("GET", "channels/${channel.id}", owner.token))
    }
}
