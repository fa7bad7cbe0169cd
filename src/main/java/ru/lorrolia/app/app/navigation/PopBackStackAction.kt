/*
 * Private suspend callable that holds a NavHostController and pops its back stack once per call.
 */
package ru.lorrolia.app.app.navigation

import androidx.navigation.NavHostController

@Suppress("unused")
private class PopBackStackAction(private val navController: NavHostController) {
    suspend operator fun invoke() {
        navController.popBackStack()
    }
}
