/*
 * Suspend callable that passes name, maxUsers and permissions to saveRoomSettings unchanged and in
 * the same order, then returns its nullable String result as is.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.data.realtime.VoiceRoomPermissions
import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceSaveRoomSettings(private val viewModel: AdvancedVoiceTopicViewModel) {
    suspend operator fun invoke(name: String, maxUsers: Int, permissions: VoiceRoomPermissions): String? =
        viewModel.saveRoomSettings(name, maxUsers, permissions)
}
