/*
 * A zero-argument callback that passes the bound cover's key to onCover when invoked.
 */
package ru.lorrolia.app.feature.settings

import ru.lorrolia.app.feature.people.ProfileCoverInfo

private class ProfileCoverPick(
    private val onCover: (String) -> Unit,
    private val item: ProfileCoverInfo
) : Function0<Unit> {
    override fun invoke() = onCover(item.key)
}
