/*
 * Eight voice connection states; their declaration order fixes each one's ordinal and comparison
 * result.
 */
package ru.lorrolia.app.feature.advanced.voice

enum class AdvancedVoiceConnectionUi {
    Idle,
    RequestingPermission,
    Connecting,
    Connected,
    Reconnecting,
    HandoffRequired,
    Error,
    Leaving,
}
