/*
 * Builds and holds the app-wide services for the process: network, auth, dialogs, encryption,
 * realtime, media, voice and music. onCreate builds the session store, the authenticated OkHttp
 * client and the components that depend only on them right away. The E2EE, realtime and voice
 * components are built on first use by ensure* methods that use double-checked locking, and the
 * public getters go through those methods. ensureRealtimeComponents always runs
 * ensureE2eeComponents first because the realtime objects are built from E2EE fields. After
 * sign-in, ensureE2eeInBackground binds these components to an account; onLogoutClearE2eeRuntime
 * stops them and wipes them but keeps the instances.
 */
package ru.lorrolia.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import coil3.ImageLoader
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.goterl.lazysodium.LazySodium
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import ru.lorrolia.app.core.crypto.AndroidKeystoreE2eeSecretKeyWrap
import ru.lorrolia.app.core.crypto.AndroidKeystoreHistoricalSecretKeyWrap
import ru.lorrolia.app.core.crypto.LorroliaNaclBox
import ru.lorrolia.app.core.crypto.LorroliaSecretBox
import ru.lorrolia.app.core.debug.LorroliaCrashRecorder
import ru.lorrolia.app.core.debug.LorroliaStartupTiming
import ru.lorrolia.app.core.network.LorroliaHttpClient
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.auth.AuthRepository
import ru.lorrolia.app.data.auth.AuthSessionStore
import ru.lorrolia.app.data.dialogs.DialogsMapper
import ru.lorrolia.app.data.dialogs.DialogsPreviewResolver
import ru.lorrolia.app.data.dialogs.DialogsRepository
import ru.lorrolia.app.data.dialogs.DmLastMessageDto
import ru.lorrolia.app.data.dm.DmMediaSendRepository
import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.dm.DmRepository
import ru.lorrolia.app.data.dm.DmSendRepository
import ru.lorrolia.app.data.e2ee.E2eeDecryptResult
import ru.lorrolia.app.data.e2ee.E2eeHistoricalIdentityStore
import ru.lorrolia.app.data.e2ee.E2eeHistoryTransferRepository
import ru.lorrolia.app.data.e2ee.E2eeIdentityStore
import ru.lorrolia.app.data.e2ee.E2eeMessageDecryptor
import ru.lorrolia.app.data.e2ee.E2eeMessageEncryptor
import ru.lorrolia.app.data.e2ee.E2eeRepository
import ru.lorrolia.app.data.e2ee.media.E2eeMediaDecryptor
import ru.lorrolia.app.data.e2ee.media.E2eeMediaFileEncryptor
import ru.lorrolia.app.data.e2ee.media.E2eeMediaRepository
import ru.lorrolia.app.data.e2ee.media.E2eeMediaTempStore
import ru.lorrolia.app.data.e2ee.media.E2eeUploadTempStore
import ru.lorrolia.app.data.e2ee.media.OlcmReader
import ru.lorrolia.app.data.e2ee.media.OlcmWriter
import ru.lorrolia.app.data.groupchat.GroupChatMediaSendRepository
import ru.lorrolia.app.data.groupchat.GroupChatRepository
import ru.lorrolia.app.data.groupchat.VoiceRoomRepository
import ru.lorrolia.app.data.media.AuthenticatedMediaRepository
import ru.lorrolia.app.data.realtime.DmRealtimeCoordinator
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.SocketIoRealtimeTransport
import ru.lorrolia.app.data.uploads.EncryptedUploadRepository
import ru.lorrolia.app.data.uploads.PlaintextUploadRepository
import ru.lorrolia.app.data.voice.VoicePlaybackController
import ru.lorrolia.app.data.voice.VoiceRecorder
import ru.lorrolia.app.data.voice.VoiceRecordingTempStore
import ru.lorrolia.app.data.voice.VoiceWaveformBuilder
import ru.lorrolia.app.feature.advanced.voice.VoiceSessionHost
import ru.lorrolia.app.core.network.LorroliaNetworkConfig

/**
 * Runs once per process as the Android Application. Every lateinit property below is set in
 * onCreate, so reading one earlier throws UninitializedPropertyAccessException.
 */
class LorroliaApplication : Application() {

    /**
     * Created first in onCreate, because authenticatedOkHttp is built from it; hasSignedInSession
     * and the token lambdas read the token from it on each call.
     */
    lateinit var sessionStore: AuthSessionStore
        private set
    lateinit var authRepository: AuthRepository
        private set
    lateinit var dialogsRepository: DialogsRepository
        private set
    /** OkHttp с токеном сессии. */
    lateinit var authenticatedOkHttp: OkHttpClient
        private set
    /** Coil через авторизованный OkHttp. */
    lateinit var imageLoader: ImageLoader
        private set
    /**
     * Built in onCreate with the same authenticated client, so image exports go through the same
     * session as other requests.
     */
    lateinit var imageExportHelper: ru.lorrolia.app.feature.dm.DmImageExportHelper
        private set

    /**
     * Written only while e2eeLock is held and read without the lock by the getters and by the
     * dialogs preview lambda, which returns NoIdentity while it is still null.
     */
    @Volatile
    private var e2eeRepositoryField: E2eeRepository? = null

    @Volatile
    private var secretBoxField: LorroliaSecretBox? = null

    @Volatile
    private var dmRepositoryField: DmRepository? = null

    @Volatile
    private var historyTransferRepositoryField: E2eeHistoryTransferRepository? = null

    @Volatile
    private var e2eeMediaRepositoryField: E2eeMediaRepository? = null

    @Volatile
    private var e2eeMediaTempStoreField: E2eeMediaTempStore? = null

    @Volatile
    private var e2eeUploadTempStoreField: E2eeUploadTempStore? = null

    /**
     * Filled by ensureVoiceComponents during onCreate, so the startup sweep coroutine and later
     * code find it already set.
     */
    @Volatile
    private var voiceTempStoreField: VoiceRecordingTempStore? = null

    @Volatile
    private var voiceRecorderField: VoiceRecorder? = null

    @Volatile
    private var voicePlaybackField: VoicePlaybackController? = null

    /**
     * Kept so that ensureRealtimeComponents can build an encryptor from the same NaCl box if
     * encryptorField is missing.
     */
    @Volatile
    private var naclBoxField: LorroliaNaclBox? = null

    @Volatile
    private var encryptorField: E2eeMessageEncryptor? = null

    @Volatile
    private var realtimeClientField: LorroliaRealtimeClient? = null

    @Volatile
    private var sendRepositoryField: DmSendRepository? = null

    @Volatile
    private var realtimeCoordinatorField: DmRealtimeCoordinator? = null

    @Volatile
    private var groupChatRealtimeCoordinatorField: ru.lorrolia.app.data.realtime.GroupChatRealtimeCoordinator? = null

    @Volatile
    private var groupChatRepositoryField: GroupChatRepository? = null

    @Volatile
    private var groupChatMediaSendRepositoryField: GroupChatMediaSendRepository? = null

    @Volatile
    private var mediaSendRepositoryField: DmMediaSendRepository? = null

    /**
     * Not part of the null checks in ensureRealtimeComponents, but it is assigned in the same
     * locked block before the eight checked fields, so the getter's !! holds once that method
     * returns.
     */
    @Volatile
    private var voiceRoomRepositoryField: VoiceRoomRepository? = null

    /**
     * Not volatile. startNotifications only checks it for null, and logout sets it back to null so
     * that the next sign-in can create a new notifier.
     */
    private var notifierField: ru.lorrolia.app.core.notifications.LorroliaNotifier? = null

    /**
     * Holds at most one call manager; logout shuts it down and clears it.
     */
    private var dmCallManagerField: ru.lorrolia.app.feature.calls.DmCallManager? = null

    /**
     * Single-entry cache: only one user's library is held, and it is replaced when a different
     * userId is requested.
     */
    private var musicLibrary: ru.lorrolia.app.feature.music.MusicLibrary? = null
    private var musicLibraryUser: String? = null

    /**
     * Music library of the last account that opened it (remembered in preferences).
     * Returned only when that account is Premium and has saved tracks, otherwise `null`.
     */
    internal fun offlineMusicLibrary(): ru.lorrolia.app.feature.music.MusicLibrary? {
        // With no remembered user there is no offline library. The preference is written by
        // musicLibrary(userId).
        val last = getSharedPreferences("lorrolia_music", Context.MODE_PRIVATE)
            .getString("last_user", null) ?: return null
        // Gets the cached library or builds one; building it rewrites last_user with the same
        // value.
        val library = musicLibrary(last)
        // Both conditions are needed: a Premium account with no saved tracks, or saved tracks
        // without Premium, gives null.
        val premiumWithCache = library.premium.value && library.saved.value.isNotEmpty()
        return if (premiumWithCache) library else null
    }

    /**
     * Returns the cached instance only for the same userId. Switching from user A to B and back to
     * A builds a new library each time, because only the last user is kept.
     */
    internal fun musicLibrary(userId: String): ru.lorrolia.app.feature.music.MusicLibrary {
        val current = musicLibrary
        if (current != null && musicLibraryUser == userId) return current
        getSharedPreferences("lorrolia_music", Context.MODE_PRIVATE)
            .edit().putString("last_user", userId).apply()
        // Reads the lazy rest and plaintextUploads, which need authenticatedOkHttp, so this must
        // not be called before onCreate.
        val created = ru.lorrolia.app.feature.music.MusicLibrary(
            context = this,
            rest = rest,
            client = authenticatedOkHttp,
            uploads = plaintextUploads,
            userId = userId,
        )
        musicLibrary = created
        musicLibraryUser = userId
        return created
    }

    /** Active-chat tracker shared by notifications and realtime coordinators. */
    val activeChatTracker = ru.lorrolia.app.data.realtime.DmActiveChatTracker()

    /**
     * Volatile, so a value written on one thread is seen by readers on other threads.
     */
    @Volatile
    var signedInUserId: String? = null

    /**
     * meUserId and isPremium are used only when the manager is first created. Later calls return
     * the cached instance and ignore both arguments.
     */
    fun dmCallManager(meUserId: String, isPremium: Boolean = false): ru.lorrolia.app.feature.calls.DmCallManager? {
        dmCallManagerField?.let { return it }
        // Reading realtimeClient runs the full E2EE and realtime setup. If that throws, the result
        // is null and nothing is cached, so the next call tries again.
        val client = runCatching { realtimeClient }.getOrNull() ?: return null
        val manager = ru.lorrolia.app.feature.calls.DmCallManager(this, client, rest, meUserId, isPremium)
        dmCallManagerField = manager
        return manager
    }

    /** Current call manager, without creating one. */
    fun activeDmCallManager(): ru.lorrolia.app.feature.calls.DmCallManager? = dmCallManagerField

    /**
     * Treats both a missing token and a blank token as signed out.
     */
    fun hasSignedInSession(): Boolean =
        !sessionStore.peekToken().isNullOrBlank()

    /**
     * Does nothing if a notifier already exists. If realtime cannot be built, it returns before
     * push registration, so the device is not registered either.
     */
    fun startNotifications(meUserId: String, call: ru.lorrolia.app.feature.calls.DmCallManager?) {
        if (notifierField != null) return
        val rt = runCatching { realtimeClient }.getOrNull() ?: return
        val notifier = ru.lorrolia.app.core.notifications.LorroliaNotifier(this, activeChatTracker, meUserId)
        // call may be null, in which case the notifier watches realtime without any call UI state.
        notifier.watch(rt, call?.ui)
        notifierField = notifier
        // Runs only after a notifier has been created and stored, so a repeated call does not
        // register the device again.
        ru.lorrolia.app.core.notifications.LorroliaPush.registerDevice(rest)
    }

    /**
     * Building this triggers E2EE setup as well, because ensureRealtimeComponents calls
     * ensureE2eeComponents first.
     */
    val voiceRoomRepository: VoiceRoomRepository
        get() {
            ensureRealtimeComponents()
            return voiceRoomRepositoryField!!
        }
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Nothing in this class
     * cancels this scope, so its jobs run as long as the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Also guards ensureVoiceComponents, so voice setup and E2EE setup wait for each other.
     */
    private val e2eeLock = Any()
    /**
     * ensureRealtimeComponents releases e2eeLock before it takes this lock, so this class never
     * holds the two locks at once.
     */
    private val realtimeLock = Any()

    /** True после [ensureE2eeInBackground]; сбрасывается при logout. */
    private val _e2eeRuntimeReady = MutableStateFlow(false)
    /**
     * Becomes true once identity registration finishes, or after a failure if the E2EE repository
     * already exists. Set to false on logout.
     */
    val e2eeRuntimeReady: StateFlow<Boolean> = _e2eeRuntimeReady.asStateFlow()

    /**
     * Lazy and built from authenticatedOkHttp, so the first access must come after onCreate.
     */
    val rest: LorroliaRest by lazy { LorroliaRest(authenticatedOkHttp, LorroliaNetworkConfig.url("https://messenger.example/")) }
    /**
     * A separate instance from the PlaintextUploadRepository that ensureRealtimeComponents builds
     * for group media.
     */
    val plaintextUploads: PlaintextUploadRepository by lazy {
        PlaintextUploadRepository(authenticatedOkHttp, LorroliaHttpClient.json, LorroliaNetworkConfig.url("https://messenger.example/"))
    }

    /** App-lifetime voice session host. */
    val voiceSessionHost by lazy { VoiceSessionHost(this) }

    /** App-lifetime scope for long-running work. */
    val workScope: CoroutineScope
        get() = appScope

    /**
     * On first access, the libsodium and keystore setup runs on the calling thread and blocks it
     * until done.
     */
    val e2eeRepository: E2eeRepository
        get() {
            ensureE2eeComponents()
            return e2eeRepositoryField!!
        }

    /** Пользователь для preview-дешифрования в списке диалогов. */
    @Volatile
    private var dialogsPreviewUserId: String? = null

    /** Does not trigger e2ee init. */
    fun peekE2eeRepositoryOrNull(): E2eeRepository? = e2eeRepositoryField

    /** Не создаёт компоненты медиа. */
    fun peekE2eeMediaRepositoryOrNull(): E2eeMediaRepository? = e2eeMediaRepositoryField

    /** Не создаёт realtime-компоненты. */
    fun peekRealtimeClientOrNull(): LorroliaRealtimeClient? = realtimeClientField

    val dmRepository: DmRepository
        get() {
            ensureE2eeComponents()
            return dmRepositoryField!!
        }

    val historyTransferRepository: E2eeHistoryTransferRepository
        get() {
            ensureE2eeComponents()
            return historyTransferRepositoryField!!
        }

    val e2eeMediaRepository: E2eeMediaRepository
        get() {
            ensureE2eeComponents()
            return e2eeMediaRepositoryField!!
        }

    val dmSendRepository: DmSendRepository
        get() {
            ensureRealtimeComponents()
            return sendRepositoryField!!
        }

    val dmMediaSendRepository: DmMediaSendRepository
        get() {
            ensureRealtimeComponents()
            return mediaSendRepositoryField!!
        }
    val realtimeClient: LorroliaRealtimeClient
        get() {
            ensureRealtimeComponents()
            return realtimeClientField!!
        }

    val realtimeCoordinator: DmRealtimeCoordinator
        get() {
            ensureRealtimeComponents()
            return realtimeCoordinatorField!!
        }

    val groupChatRealtimeCoordinator: ru.lorrolia.app.data.realtime.GroupChatRealtimeCoordinator
        get() {
            ensureRealtimeComponents()
            return groupChatRealtimeCoordinatorField!!
        }
    val groupChatRepository: ru.lorrolia.app.data.groupchat.GroupChatRepository
        get() {
            ensureRealtimeComponents()
            return groupChatRepositoryField!!
        }

    val groupChatMediaSendRepository: ru.lorrolia.app.data.groupchat.GroupChatMediaSendRepository
        get() {
            ensureRealtimeComponents()
            return groupChatMediaSendRepositoryField!!
        }


    @Volatile
    private var authenticatedMediaRepositoryField: AuthenticatedMediaRepository? = null

    val authenticatedMediaRepository: AuthenticatedMediaRepository
        get() {
            ensureRealtimeComponents()
            return authenticatedMediaRepositoryField!!
        }

    val voiceRecordingTempStore: VoiceRecordingTempStore
        get() {
            ensureVoiceComponents()
            return voiceTempStoreField!!
        }

    val voiceRecorder: VoiceRecorder
        get() {
            ensureVoiceComponents()
            return voiceRecorderField!!
        }

    val voicePlaybackController: VoicePlaybackController
        get() {
            ensureVoiceComponents()
            return voicePlaybackField!!
        }

    /**
     * Order matters: the session store first, then the authenticated client, then everything built
     * on that client. E2EE and realtime are deferred until first use.
     */
    override fun onCreate() {
        super.onCreate()
        ru.lorrolia.app.core.notifications.LorroliaPush.init(this)
        LorroliaStartupTiming.markAppStart()
        LorroliaCrashRecorder.install(this)
        sessionStore = AuthSessionStore(this)
        authenticatedOkHttp = LorroliaHttpClient.createAuthenticatedOkHttp(sessionStore)
        authRepository = AuthRepository(
            LorroliaHttpClient.createAuthApi(authenticatedOkHttp),
            sessionStore,
            LorroliaHttpClient.json
        )
        dialogsRepository = DialogsRepository(
            LorroliaHttpClient.createDialogsApi(authenticatedOkHttp),
            { dto ->
                val uid = dialogsPreviewUserId
                val r = e2eeRepositoryField
                if (uid.isNullOrBlank() || r == null) {
                    E2eeDecryptResult.NoIdentity
                } else {
                    r.decryptMessage(uid, dto)
                }
            }
        )
        // Coil fetches coil3 Uri requests through the authenticated client, so image requests
        // carry the same session as API calls.
        imageLoader = ImageLoader.Builder(this)
            .components {
                add(
                    OkHttpNetworkFetcherFactory(
                        callFactory = { authenticatedOkHttp }
                    ),
                    Uri::class
                )
            }
            .build()
        imageExportHelper = ru.lorrolia.app.feature.dm.DmImageExportHelper(this, authenticatedOkHttp)
        // Created here so the startup cleanup can run now; ensureE2eeComponents later reuses these
        // same stores instead of making new ones.
        val mediaTempStore = E2eeMediaTempStore(this).also { e2eeMediaTempStoreField = it }
        val uploadTempStore = E2eeUploadTempStore(this).also { e2eeUploadTempStoreField = it }
        // Built eagerly so the cleanup below and the onStop handler find the voice fields already
        // set.
        ensureVoiceComponents()
        // Each cleanup step has its own runCatching, so a failure in one does not skip the ones
        // after it.
        appScope.launch {
            runCatching { mediaTempStore.startupCleanup() }
            runCatching { uploadTempStore.startupSweep() }
            runCatching { voiceTempStoreField?.startupSweep() }
        }
        // The process lifecycle fires onStart when the app comes to the foreground and onStop when
        // it goes to the background; the tracker uses this to decide how incoming events are
        // handled.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onCreate(owner: LifecycleOwner) = Unit

                override fun onStart(owner: LifecycleOwner) {
                    activeChatTracker.setAppForeground(true)
                }

                override fun onResume(owner: LifecycleOwner) = Unit

                override fun onPause(owner: LifecycleOwner) = Unit

                override fun onStop(owner: LifecycleOwner) {
                    activeChatTracker.setAppForeground(false)
                    // Tells the recorder that the app went to the background while it may still be
                    // recording.
                    voiceRecorderField?.onAppBackgroundWhileRecording()
                }

                override fun onDestroy(owner: LifecycleOwner) = Unit
            },
        )
        LorroliaStartupTiming.log("application_oncreate_auth_ready")
    }

    /**
     * Double-checked: the unlocked check skips the lock once all three fields exist, and the check
     * inside the lock stops two threads from building them twice.
     */
    private fun ensureVoiceComponents() {
        if (voiceTempStoreField != null && voiceRecorderField != null && voicePlaybackField != null) return
        synchronized(e2eeLock) {
            if (voiceTempStoreField != null && voiceRecorderField != null && voicePlaybackField != null) return
            val tempStore = VoiceRecordingTempStore(this)
            voiceTempStoreField = tempStore
            voiceRecorderField = VoiceRecorder(
                context = this,
                tempStore = tempStore,
                waveformBuilder = VoiceWaveformBuilder(),
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
            )
            voicePlaybackField = VoicePlaybackController(this)
        }
    }

    /**
     * Подготовка ключей и libsodium в фоне; компоненты также создаются при первом обращении через геттеры.
     */
    fun ensureE2eeInBackground(userInternalId: String) {
        // A blank or whitespace-only id returns early and leaves the preview user and the ready
        // flag unchanged.
        val trimmed = userInternalId.trim()
        if (trimmed.isEmpty()) return
        dialogsPreviewUserId = trimmed
        LorroliaStartupTiming.log("e2ee_background_started")
        // Order: build E2EE, point media at the account, register the identity, flag ready, build
        // realtime, point authenticated media at the account again, start both coordinators, then
        // connect the socket.
        appScope.launch {
            try {
                ensureE2eeComponents()
                e2eeMediaRepositoryField?.setAccount(trimmed)
                // On a first sign-in this field is still null, because ensureRealtimeComponents
                // has not run yet; the call after realtime setup covers that case.
                authenticatedMediaRepositoryField?.setAccount(trimmed)
                // Cannot be null here, because ensureE2eeComponents has just returned without
                // throwing.
                val repository = e2eeRepositoryField!!
                repository.ensureIdentityRegistered(trimmed)
                _e2eeRuntimeReady.value = true
                ensureRealtimeComponents()
                authenticatedMediaRepositoryField?.setAccount(trimmed)
                realtimeCoordinatorField?.start()
                groupChatRealtimeCoordinatorField?.start()
                realtimeClientField?.connectForAccount(trimmed)
                LorroliaStartupTiming.log("e2ee_background_result=PASS")
            } catch (_: Exception) {
                if (e2eeRepositoryField != null) {
                    _e2eeRuntimeReady.value = true
                }
                LorroliaStartupTiming.log("e2ee_background_result=FAIL")
                // Оставляем [dialogsPreviewUserId]: список диалогов может работать.
            }
        }
    }

    /** Вызывать при выходе из аккаунта, чтобы очистить ключи и выключить шифрование в рантайме. */
    fun onLogoutClearE2eeRuntime() {
        // Stops the voice session, notifications, push and calls first, then realtime, then clears
        // caches and temp files. Component instances stay built, so a later sign-in reuses them
        // and re-binds them through setAccount, start and connect.
        voiceSessionHost.leaveCurrent()
        notifierField?.stop()
        notifierField = null
        ru.lorrolia.app.core.notifications.LorroliaPush.unregisterDevice()
        dmCallManagerField?.shutdown()
        dmCallManagerField = null
        dialogsPreviewUserId = null
        // Reset before the teardown, so observers stop treating E2EE as ready while it is being
        // cleared.
        _e2eeRuntimeReady.value = false
        realtimeCoordinatorField?.stop()
        groupChatRealtimeCoordinatorField?.stop()
        realtimeClientField?.disconnect()
        e2eeMediaRepositoryField?.onLogout()
        authenticatedMediaRepositoryField?.onLogout()
        e2eeRepositoryField?.clearRuntimeCache()
        e2eeMediaTempStoreField?.wipeAll()
        e2eeUploadTempStoreField?.wipeAll()
        voiceRecorderField?.releaseAll()
        voicePlaybackField?.release()
        voiceTempStoreField?.wipeAll()
        activeChatTracker.setActivePeer(null, screenVisible = false)
        activeChatTracker.setActiveGroup(null, screenVisible = false)
    }

    /**
     * Only these four fields gate the fast path. dmRepositoryField is assigned last, so a reader
     * that sees all four set also sees the other fields set alongside them.
     */
    private fun ensureE2eeComponents() {
        if (e2eeRepositoryField != null && dmRepositoryField != null &&
            historyTransferRepositoryField != null && e2eeMediaRepositoryField != null
        ) return
        synchronized(e2eeLock) {
            if (e2eeRepositoryField != null && dmRepositoryField != null &&
                historyTransferRepositoryField != null && e2eeMediaRepositoryField != null
            ) return
            // Times the whole native and keystore setup under one startup metric.
            LorroliaStartupTiming.measure("e2ee_native_init_ms") {
                // One LazySodium instance is shared by the NaCl box and the secret box.
                val baseSodium: LazySodium = LazySodiumAndroid(SodiumAndroid())
                val naclBox = LorroliaNaclBox(baseSodium).also { naclBoxField = it }
                // Set here so ensureRealtimeComponents normally finds an encryptor and does not
                // build its own.
                encryptorField = E2eeMessageEncryptor(naclBox, LorroliaHttpClient.json)
                val secretBox = LorroliaSecretBox(baseSodium)
                // Two stores with different keystore wrap classes; both the E2EE repository and
                // the history transfer repository use the same pair.
                val identityStore = E2eeIdentityStore(
                    context = this,
                    naclBox = naclBox,
                    secretWrap = AndroidKeystoreE2eeSecretKeyWrap(),
                    json = LorroliaHttpClient.json,
                )
                val historicalIdentityStore = E2eeHistoricalIdentityStore(
                    context = this,
                    naclBox = naclBox,
                    secretWrap = AndroidKeystoreHistoricalSecretKeyWrap(),
                    json = LorroliaHttpClient.json,
                )
                val repo = E2eeRepository(
                    api = LorroliaHttpClient.createE2eeApi(authenticatedOkHttp),
                    identityStore = identityStore,
                    historicalStore = historicalIdentityStore,
                    decryptor = E2eeMessageDecryptor(naclBox, LorroliaHttpClient.json),
                    json = LorroliaHttpClient.json,
                )
                val historyTransferRepository = E2eeHistoryTransferRepository(
                    api = LorroliaHttpClient.createHistoryTransferApi(authenticatedOkHttp),
                    identityStore = identityStore,
                    historicalStore = historicalIdentityStore,
                    naclBox = naclBox,
                    json = LorroliaHttpClient.json,
                    authTokenPresent = { !sessionStore.peekToken().isNullOrBlank() },
                )
                // Normally returns the store created in onCreate; the fallback builds one only if
                // that field is null.
                val mediaTempStore = e2eeMediaTempStoreField
                    ?: E2eeMediaTempStore(this).also { e2eeMediaTempStoreField = it }
                val uploadTempStore = e2eeUploadTempStoreField
                    ?: E2eeUploadTempStore(this).also { e2eeUploadTempStoreField = it }
                val mediaRepository = E2eeMediaRepository(
                    okHttp = authenticatedOkHttp,
                    decryptor = E2eeMediaDecryptor(secretBox, OlcmReader(secretBox)),
                    tempStore = mediaTempStore,
                )
                secretBoxField = secretBox
                e2eeRepositoryField = repo
                historyTransferRepositoryField = historyTransferRepository
                e2eeMediaRepositoryField = mediaRepository
                // decryptMessage is passed as a function reference, so the DM repository decrypts
                // through the same repository as the dialogs list.
                dmRepositoryField = DmRepository(
                    api = LorroliaHttpClient.createDmApi(authenticatedOkHttp),
                    decryptMessage = repo::decryptMessage,
                    e2eeMediaRepository = mediaRepository,
                )
                // Sweeps the upload temp store again after setup, in the background; failures are
                // ignored.
                appScope.launch {
                    runCatching { uploadTempStore.startupSweep() }
                }
            }
        }
    }

    /**
     * E2EE setup must come first, because the sender and the encryptor fallback read
     * e2eeRepositoryField and naclBoxField with !!.
     */
    private fun ensureRealtimeComponents() {
        ensureE2eeComponents()
        if (realtimeClientField != null && sendRepositoryField != null && realtimeCoordinatorField != null && mediaSendRepositoryField != null && groupChatRepositoryField != null && groupChatRealtimeCoordinatorField != null && authenticatedMediaRepositoryField != null && groupChatMediaSendRepositoryField != null) return
        synchronized(realtimeLock) {
            if (realtimeClientField != null && sendRepositoryField != null && realtimeCoordinatorField != null && mediaSendRepositoryField != null && groupChatRepositoryField != null && groupChatRealtimeCoordinatorField != null && authenticatedMediaRepositoryField != null && groupChatMediaSendRepositoryField != null) return
            val client = LorroliaRealtimeClient(
                transport = SocketIoRealtimeTransport(),
                json = LorroliaHttpClient.json,
                tokenProvider = { sessionStore.peekToken() },
                baseUrl = LorroliaNetworkConfig.url("https://messenger.example/"),
                scope = appScope,
            )
            // If encryptorField is null, builds an encryptor from the stored NaCl box and caches
            // it.
            val encryptor = encryptorField ?: run {
                val box = naclBoxField!!
                E2eeMessageEncryptor(box, LorroliaHttpClient.json).also { encryptorField = it }
            }
            val sender = DmSendRepository(
                e2eeRepository = e2eeRepositoryField!!,
                encryptor = encryptor,
                realtime = client,
            )
            // Normally already set by ensureE2eeComponents; the fallback builds a separate
            // libsodium instance.
            val secretBox = secretBoxField ?: LorroliaSecretBox(
                LazySodiumAndroid(SodiumAndroid()),
            ).also { secretBoxField = it }
            val uploadTempStore = e2eeUploadTempStoreField
                ?: E2eeUploadTempStore(this).also { e2eeUploadTempStoreField = it }
            // DM media goes through the encrypted upload path, and group chat media goes through
            // the plaintext one below.
            val encryptedUploadRepository = EncryptedUploadRepository(
                baseOkHttp = authenticatedOkHttp,
                json = LorroliaHttpClient.json,
                baseUrl = LorroliaNetworkConfig.url("https://messenger.example/"),
            )
            val plaintextUploadRepository = PlaintextUploadRepository(
                baseOkHttp = authenticatedOkHttp,
                json = LorroliaHttpClient.json,
                baseUrl = LorroliaNetworkConfig.url("https://messenger.example/"),
            )
            val mediaSender = DmMediaSendRepository(
                contentResolver = contentResolver,
                fileEncryptor = E2eeMediaFileEncryptor(secretBox, OlcmWriter(secretBox)),
                uploadRepository = encryptedUploadRepository,
                messageEncryptor = encryptor,
                sendRepository = sender,
                uploadTempStore = uploadTempStore,
            )
            // Every lambda reads state when it is called, so the coordinator follows account
            // changes, the open chat and foreground state without being rebuilt.
            val coordinator = DmRealtimeCoordinator(
                realtime = client,
                e2eeRepository = { e2eeRepositoryField!! },
                currentUserId = { dialogsPreviewUserId },
                activePeerId = { activeChatTracker.activePeerId() },
                isAppForeground = { activeChatTracker.isAppForeground() },
                decryptPreview = { dto ->
                    val uid = dialogsPreviewUserId ?: return@DmRealtimeCoordinator null
                    val repo = e2eeRepositoryField ?: return@DmRealtimeCoordinator null
                    if (dto.e2ee != true) {
                        DialogsMapper.formatDmPreview(
                            DmLastMessageDto(
                                id = dto.id,
                                text = dto.text,
                                createdAt = dto.createdAt,
                                senderId = dto.senderId,
                                receiverId = dto.receiverId,
                                e2ee = dto.e2ee,
                                ciphertext = dto.ciphertext,
                                messageType = dto.messageType,
                            ),
                        )
                    } else {
                        DialogsPreviewResolver.previewFromDecryptResult(
                            repo.decryptMessage(uid, DmMessageMapper.toEnvelope(dto)),
                        )
                    }
                },
                scope = appScope,
            )
            // Gets the same client and tracker lookups as the DM coordinator, but no decryption.
            val groupCoordinator = ru.lorrolia.app.data.realtime.GroupChatRealtimeCoordinator(
                client = client,
                selfId = { dialogsPreviewUserId },
                activeGroupId = { activeChatTracker.activeGroupId() },
                isForeground = { activeChatTracker.isAppForeground() },
                appScope = appScope,
            )
            // One group API instance is shared by the group chat repository and the voice room
            // repository.
            val groupApi = LorroliaHttpClient.createGroupChatApi(authenticatedOkHttp)
            val groupRepository = ru.lorrolia.app.data.groupchat.GroupChatRepository(groupApi)
            voiceRoomRepositoryField = ru.lorrolia.app.data.groupchat.VoiceRoomRepository(groupApi)
            val groupMediaSender = ru.lorrolia.app.data.groupchat.GroupChatMediaSendRepository(
                contentResolver = contentResolver,
                plaintextUploadRepository = plaintextUploadRepository,
            )
            val mediaRepository = AuthenticatedMediaRepository(
                appContext = this,
                okHttp = authenticatedOkHttp,
            )
            // Fields are published only after every object is built.
            // authenticatedMediaRepositoryField is set last, so a fast-path reader that sees all
            // eight set also sees the rest, including voiceRoomRepositoryField.
            realtimeClientField = client
            sendRepositoryField = sender
            mediaSendRepositoryField = mediaSender
            realtimeCoordinatorField = coordinator
            groupChatRealtimeCoordinatorField = groupCoordinator
            groupChatRepositoryField = groupRepository
            groupChatMediaSendRepositoryField = groupMediaSender
            authenticatedMediaRepositoryField = mediaRepository
        }
    }

}

/**
 * Unchecked cast that throws ClassCastException unless this Application is an LorroliaApplication.
 */
fun Application.lorrolia(): LorroliaApplication = this as LorroliaApplication
