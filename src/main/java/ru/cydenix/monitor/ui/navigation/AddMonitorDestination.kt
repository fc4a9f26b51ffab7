/*
 * Hosts the add-monitor screen as a navigation destination and turns its two outcomes into
 * back-stack moves. Finishing pops this destination, while creating a monitor opens that monitor's
 * detail route and drops the add screen from the stack.
 */
package ru.cydenix.monitor.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.cydenix.monitor.ui.monitor.AddMonitorScreen

/**
 * Экран добавления монитора.
 *
 * Back: popBackStack.
 * После подтверждения → navigate MonitorDetail(id) → popUpTo(AddMonitor) inclusive=true.
 */
class AddMonitorDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The explicit () -> Unit type keeps the lambda from returning popBackStack's Boolean
        // result.
        val onBackClick = remember<() -> Unit>(navController) {
            {
                navController.popBackStack()
            }
        }

        val onMonitorClick = remember(navController) {
            { monitorId: Int ->
                navController.navigate(Routes.monitorDetail(monitorId)) {
                    // The inclusive pop removes this screen as well, so Back from the new detail
                    // lands on whatever sat under AddMonitor.
                    popUpTo(ROUTE) { inclusive = true }
                }
            }
        }

        AddMonitorScreen(
            onDone = onBackClick,
            onCreated = onMonitorClick,
        )
    }

    companion object {
        const val ROUTE = Routes.ADD_MONITOR
    }
}
