/*
 * Keeps the open peer or group chat id, whether its screen is visible, and an app-foreground flag
 * in atomic fields. Setting a visible peer clears the group, and setting a visible group clears
 * the peer. activePeerId and activeGroupId return an id only while screenActive is set, and the
 * AndForeground checks also need the foreground flag.
 */
package ru.lorrolia.app.data.realtime

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Хранит открытый личный или групповой чат и признак того, что приложение на переднем плане. */
class DmActiveChatTracker {
    private val peerRef = AtomicReference<String?>(null)
    private val groupRef = AtomicReference<String?>(null)
    private val screenActive = AtomicBoolean(false)
    /**
     * Starts true, so foreground checks pass until setAppForeground(false) is called.
     */
    private val appForeground = AtomicBoolean(true)

    fun setActivePeer(peerId: String?, screenVisible: Boolean) {
        // The id is trimmed and blank input stores null, e.g. " a1 " -> "a1" and "  " -> null,
        // which also leaves screenActive false.
        peerRef.set(peerId?.trim()?.takeIf { it.isNotEmpty() })
        if (screenVisible && peerRef.get() != null) groupRef.set(null)
        screenActive.set(screenVisible && peerRef.get() != null)
    }

    fun setActiveGroup(groupId: String?, screenVisible: Boolean) {
        groupRef.set(groupId?.trim()?.takeIf { it.isNotEmpty() })
        if (screenVisible && groupRef.get() != null) peerRef.set(null)
        screenActive.set(screenVisible && groupRef.get() != null)
    }

    fun clearPeer(peerId: String) {
        // A clear for a different id is ignored, and screenActive stays set if a group id is still
        // stored.
        if (peerRef.get() == peerId.trim()) {
            peerRef.set(null)
            if (groupRef.get() == null) screenActive.set(false)
        }
    }

    fun clearGroup(groupId: String) {
        if (groupRef.get() == groupId.trim()) {
            groupRef.set(null)
            if (peerRef.get() == null) screenActive.set(false)
        }
    }

    fun setAppForeground(foreground: Boolean) {
        appForeground.set(foreground)
    }

    fun activePeerId(): String? = if (screenActive.get()) peerRef.get() else null

    fun activeGroupId(): String? = if (screenActive.get()) groupRef.get() else null

    fun isAppForeground(): Boolean = appForeground.get()

    fun isPeerActiveAndForeground(peerId: String): Boolean =
        activePeerId() == peerId.trim() && appForeground.get()

    fun isGroupActiveAndForeground(groupId: String): Boolean =
        activeGroupId() == groupId.trim() && appForeground.get()
}
