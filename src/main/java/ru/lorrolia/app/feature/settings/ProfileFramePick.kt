/*
 * A zero-argument callback that passes the bound frame's key to onFrame when invoked.
 */
package ru.lorrolia.app.feature.settings

import ru.lorrolia.app.feature.people.ProfileFrameInfo

private class ProfileFramePick(
    private val onFrame: (String) -> Unit,
    private val item: ProfileFrameInfo
) : Function0<Unit> {
    override fun invoke() = onFrame(item.key)
}
