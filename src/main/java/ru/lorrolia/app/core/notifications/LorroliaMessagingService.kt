package ru.lorrolia.app.core.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ru.lorrolia.app.LorroliaApplication

class LorroliaMessagingService : FirebaseMessagingService() {
    /** A new token: send it to the backend only while a session is signed in. */
    override fun onNewToken(token: String) {
        // If the application object isn't an LorroliaApplication, the token is dropped without being
        // sent.
        val container = (application as? LorroliaApplication) ?: return
        // A token arriving while signed out is not kept by this class.
        if (container.hasSignedInSession()) LorroliaPush.sendToken(container.rest, token)
    }

    /** Shows a notification built from the message's data payload, if it parses. */
    override fun onMessageReceived(message: RemoteMessage) {
        val content = PushContent.parse(message.data) ?: return
        LorroliaPush.show(this, content)
    }
}
