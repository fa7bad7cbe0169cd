package ru.lorrolia.app.feature.music

import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import ru.lorrolia.app.LorroliaApplication

/**
 * Media3 session service of the shared music player: the media notification and the lock-screen
 * controls work through the session it builds over [LorroliaMusicPlayer]'s ExoPlayer.
 * [LorroliaMusicPlayer] connects a controller to it when playback starts.
 */
class LorroliaMusicService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val app = application as LorroliaApplication
        session = MediaSession.Builder(this, LorroliaMusicPlayer.get(this, app.authenticatedOkHttp)).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keeps running while music plays; otherwise it ends with the app's task.
        val player = session?.player
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // The player belongs to LorroliaMusicPlayer and outlives the service; only the session is
        // released here.
        session?.release()
        session = null
        super.onDestroy()
    }
}
