/*
 * Turns a per-participant content-type function into an index lookup over the given items.
 */
package ru.lorrolia.app.feature.advanced.voice

@Suppress("EmptyFunctionBlock")
class ItemContentType(
    private val contentType: (AdvancedVoiceUiParticipant) -> Any?,
    private val items: List<AdvancedVoiceUiParticipant>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
