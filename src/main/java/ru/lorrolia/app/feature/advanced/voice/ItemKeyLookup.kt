/*
 * Maps an index to a key by applying the key function to that item.
 */
package ru.lorrolia.app.feature.advanced.voice

@Suppress("EmptyFunctionBlock")
class ItemKeyLookup(
    private val key: (AdvancedVoiceUiParticipant) -> Any,
    private val items: List<AdvancedVoiceUiParticipant>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
