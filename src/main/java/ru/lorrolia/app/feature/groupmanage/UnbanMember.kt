package ru.lorrolia.app.feature.groupmanage

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.urlPart

/**
 * Unbanning is a DELETE on the member's "ban" sub-path, with the id passed through urlPart first.
 */
internal suspend fun unbanMember(rest: LorroliaRest, base: String, id: String) =
    rest.delete("$base/members/${id.urlPart()}/ban")
