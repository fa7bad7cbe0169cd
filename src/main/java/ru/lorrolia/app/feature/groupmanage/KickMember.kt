/*
 * Kicks by POSTing to path/kick and returns the RestResult unchanged.
 */
package ru.lorrolia.app.feature.groupmanage

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult

internal suspend fun kickMember(rest: LorroliaRest, path: String): RestResult =
    rest.post("$path/kick")
