/*
 * Closed set of group message body cases, so an exhaustive when must handle text, media, system,
 * both fallbacks and unsupported content.
 */
package ru.lorrolia.app.feature.groupchat

sealed interface GroupMessageContent {
    data class Text(val text: String) : GroupMessageContent
    data class Media(val caption: String?, val items: List<GroupMediaUiItem>) : GroupMessageContent
    data class System(val text: String) : GroupMessageContent
    data class ForwardFallback(val label: String, val bodyText: String?) : GroupMessageContent
    /**
     * When no label is passed, the label defaults to a fixed string.
     */
    data class PollFallback(val label: String = "Опрос") : GroupMessageContent
    data object Unsupported : GroupMessageContent
}
