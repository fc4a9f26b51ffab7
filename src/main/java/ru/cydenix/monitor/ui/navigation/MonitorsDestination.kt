/*
 * Shows the monitor list and routes its two actions. A tapped monitor opens its detail route on
 * top of the list, and the add action opens the add-monitor destination through its ROUTE
 * constant.
 */
package ru.cydenix.monitor.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.cydenix.monitor.ui.monitors.MonitorsScreen

/**
 * Экран списка мониторов.
 */
class MonitorsDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Unlike the add screen's callback, this push pops nothing, so Back from the detail
        // returns to the list.
        val onMonitorClick = remember(navController) {
            { monitorId: Int ->
                navController.navigate(Routes.monitorDetail(monitorId))
            }
        }
        val onAddClick = remember(navController) {
            {
                navController.navigate(AddMonitorDestination.ROUTE)
            }
        }

        MonitorsScreen(
            onMonitorClick = onMonitorClick,
            onAddClick = onAddClick,
        )
    }
}
