/*
 * Models a direct message body as a closed set of variants, letting a when over DmMessageContent
 * be exhaustive without an else branch.
 */
package ru.lorrolia.app.feature.dm

sealed interface DmMessageContent {
    data class Text(val text: String) : DmMessageContent

    data class Media(
        val caption: String?,
        val items: List<DmMediaUiItem>,
    ) : DmMessageContent

    data class Forward(
        val forward: DmForwardUi,
        val bodyText: String?,
    ) : DmMessageContent

    data class Call(val call: DmCallUi) : DmMessageContent

    /**
     * rowId and voiceMs default to null and may be omitted.
     */
    data class Gift(
        val giftId: String,
        val name: String,
        val icon: String,
        val rarity: String,
        val serial: Int?,
        val limit: Int?,
        val message: String,
        val rowId: String? = null,
        val voiceMs: Int? = null,
    ) : DmMessageContent

    /**
     * Reason defaults to Generic when none is given.
     */
    data class EncryptedUnavailable(
        val reason: E2eeUnavailableReason = E2eeUnavailableReason.Generic,
    ) : DmMessageContent

    data object Unsupported : DmMessageContent
}
