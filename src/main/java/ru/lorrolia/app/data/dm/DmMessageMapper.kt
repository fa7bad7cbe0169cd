package ru.lorrolia.app.data.dm

import ru.lorrolia.app.feature.dm.DmMessageContent
import ru.lorrolia.app.feature.dm.DmMessageUiModel
import ru.lorrolia.app.feature.messages.ForwardEnvelope

/**
 * A null or blank media caption shows "Вложение"; unlisted content types show "Сообщение".
 */
fun DmMessageMapper.previewText(message: DmMessageUiModel): String = when (val content = message.content) {
    is DmMessageContent.Text -> ForwardEnvelope.plainPreview(content.text)
    is DmMessageContent.Media -> content.caption?.takeIf(String::isNotBlank) ?: "Вложение"
    is DmMessageContent.Forward -> content.bodyText ?: content.forward.snippet
    else -> "Сообщение"
}
