package ru.lorrolia.app.feature.groupmanage

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult

/**
 * Unmuting is a DELETE on the mute sub-resource under path.
 */
internal suspend fun unmuteMember(rest: LorroliaRest, path: String): RestResult =
    rest.delete("$path/mute")
