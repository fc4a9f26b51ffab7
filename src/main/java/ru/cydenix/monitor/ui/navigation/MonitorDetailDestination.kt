/*
 * Reads the monitor id from the back-stack entry's arguments and shows that monitor's details,
 * handling back by popping the stack.
 */
package ru.cydenix.monitor.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.cydenix.monitor.ui.monitor.MonitorDetailScreen

/**
 * Экран деталей монитора.
 *
 * Back: popBackStack.
 */
class MonitorDetailDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Falls back to 0 when the entry has no arguments bundle, and Bundle.getInt also yields 0
        // when the key is missing.
        val monitorId = entry.arguments?.getInt(Routes.ARG_MONITOR_ID) ?: 0

        val onBackClick = remember<() -> Unit>(navController) {
            {
                navController.popBackStack()
            }
        }

        MonitorDetailScreen(
            monitorId = monitorId,
            onBackClick = onBackClick,
        )
    }
}
