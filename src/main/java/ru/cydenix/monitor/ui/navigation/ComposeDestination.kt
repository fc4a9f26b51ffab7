/*
 * Wraps the message-writing screen so that a sent message simply pops this destination off the
 * back stack.
 */
package ru.cydenix.monitor.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.cydenix.monitor.ui.send.ComposeScreen

/**
 * Экран написания сообщения.
 *
 * Back: popBackStack.
 */
class ComposeDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Typed as () -> Unit so the lambda discards popBackStack's Boolean, and remembered per
        // navController so the callback stays stable.
        val onBackClick = remember<() -> Unit>(navController) {
            {
                navController.popBackStack()
            }
        }

        ComposeScreen(onSent = onBackClick)
    }
}
