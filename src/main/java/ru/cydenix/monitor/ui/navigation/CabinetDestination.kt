/*
 * Shows the cabinet message list and opens a message detail route when a message is tapped,
 * passing the tapped id together with the whole id list.
 */
package ru.cydenix.monitor.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.cydenix.monitor.ui.cabinet.CabinetScreen

/**
 * Экран списка сообщений в кабинете.
 */
class CabinetDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on navController so that CabinetScreen gets the same callback instance across
        // recompositions.
        val onMessageClick = remember(navController) {
            { messageId: Int, allMessageIds: List<Int> ->
                navController.navigate(Routes.messageDetail(messageId, allMessageIds))
            }
        }

        CabinetScreen(onMessageClick = onMessageClick)
    }
}
