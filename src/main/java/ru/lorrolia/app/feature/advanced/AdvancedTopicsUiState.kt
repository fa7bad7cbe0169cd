/*
 * Models a topics screen as one of three states, Loading, Error or Ready, each of which carries
 * title and avatarKey.
 */
package ru.lorrolia.app.feature.advanced

import ru.lorrolia.app.data.groupchat.GroupChatTopicUi

sealed interface AdvancedTopicsUiState {
    data class Loading(
        val title: String,
        val avatarKey: String?,
    ) : AdvancedTopicsUiState

    /**
     * canJoin defaults to false, so a caller that leaves it out builds an error without the join
     * option.
     */
    data class Error(
        val title: String,
        val avatarKey: String?,
        val message: String,
        val canRetry: Boolean,
        val canJoin: Boolean = false,
    ) : AdvancedTopicsUiState

    /**
     * Ready bundles the topic list and query with the create-topic dialog's open, busy, draft and
     * voice fields.
     */
    data class Ready(
        val title: String,
        val avatarKey: String?,
        val subtitle: String,
        val topics: List<GroupChatTopicUi>,
        val query: String,
        val canCreateTopic: Boolean,
        val createBusy: Boolean,
        val createDialogOpen: Boolean,
        val createTitleDraft: String,
        val createVoice: Boolean = false,
        val snackMessage: String?,
    ) : AdvancedTopicsUiState
}
