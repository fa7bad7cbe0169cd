/*
 * A zero-argument callback that hands the stored id to onOpenProfile.
 */
package ru.lorrolia.app.feature.channels

internal class OpenSubscriberProfile(
    private val onOpenProfile: (String) -> Unit,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        onOpenProfile(id)
    }
}
