package ru.cydenix.monitor.ui.navigation

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ru.cydenix.monitor.CydenixApp
import ru.cydenix.monitor.di.rememberAppContainer
import ru.cydenix.monitor.ui.common.LoadingBox
import ru.cydenix.monitor.ui.common.UnreadDot
import ru.cydenix.monitor.ui.detail.MessageDetailScreen
import ru.cydenix.monitor.ui.feed.FeedScreen
import ru.cydenix.monitor.ui.login.SignedOutScreen
import ru.cydenix.monitor.ui.notify.IncomingMessageWatcher
import ru.cydenix.monitor.ui.screensaver.ScreensaverScreen
import ru.cydenix.monitor.ui.session.SessionState
import ru.cydenix.monitor.ui.session.SessionViewModel
import ru.cydenix.monitor.ui.update.UpdateWatcher

/** Корень приложения: что показать, решает состояние сессии. */
@Composable
fun AppRoot(
    sessionViewModel: SessionViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CydenixApp
                SessionViewModel(app.container.sessionManager)
            }
        },
    ),
) {
    val state by sessionViewModel.state.collectAsStateWithLifecycle()
    when (state) {
        SessionState.Loading -> LoadingBox()
        SessionState.LoggedOut -> SignedOutScreen(onLoggedIn = sessionViewModel::onLoggedIn)
        SessionState.LoggedIn -> MainScreen(onLogout = sessionViewModel::logout)
    }
}

private class Tab(val route: String, val icon: String, val label: String)

private val tabs = listOf(
    Tab(Routes.FEED, "📰", "Лента"),
    Tab(Routes.COMPOSE, "✉", "Написать"),
    Tab(Routes.MONITORS, "📺", "Мониторы"),
    Tab(Routes.CABINET, "👤", "Кабинет"),
    Tab(Routes.SCREENSAVER, "⭐", "Заставка"),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainScreen(onLogout: () -> Unit) {
    val navController = rememberNavController()
    val container = rememberAppContainer()
    val navUnread by container.navUnread.state.collectAsStateWithLifecycle()
    val inboxSeenId by container.tokenStore.inboxSeenIdFlow.collectAsStateWithLifecycle(0)
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route

    IncomingMessageWatcher()
    UpdateWatcher()

    val compose = remember(navController) { ComposeDestination(navController) }
    val monitors = remember(navController) { MonitorsDestination(navController) }
    val addMonitor = remember(navController) { AddMonitorDestination(navController) }
    val monitorDetail = remember(navController) { MonitorDetailDestination(navController) }
    val cabinet = remember(navController) { CabinetDestination(navController) }
    val openMessage: (Int, List<Int>) -> Unit = { id, ids -> navController.navigate(Routes.messageDetail(id, ids)) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Cydenix") },
                actions = { TextButton(onClick = onLogout) { Text("Выйти") } },
            )
        },
        bottomBar = {
            NavigationBar {
                tabs.forEach { tab ->
                    val unread = when (tab.route) {
                        Routes.FEED -> navUnread.feed > 0
                        Routes.CABINET -> navUnread.lastInboxId > inboxSeenId
                        Routes.SCREENSAVER -> navUnread.comments > 0
                        else -> false
                    }
                    NavigationBarItem(
                        selected = currentRoute == tab.route,
                        onClick = {
                            navController.navigate(tab.route) {
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = {
                            Row(verticalAlignment = Alignment.Top) {
                                Text(tab.icon)
                                if (unread) UnreadDot()
                            }
                        },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = Routes.FEED,
            modifier = Modifier.padding(padding),
        ) {
            composable(Routes.FEED) { FeedScreen(onOpenMessage = openMessage) }
            composable(Routes.COMPOSE) { compose(this, it) }
            composable(Routes.MONITORS) { monitors(this, it) }
            composable(AddMonitorDestination.ROUTE) { addMonitor(this, it) }
            composable(
                Routes.MONITOR_DETAIL,
                arguments = listOf(navArgument(Routes.ARG_MONITOR_ID) { type = NavType.IntType }),
            ) { monitorDetail(this, it) }
            composable(Routes.CABINET) { cabinet(this, it) }
            composable(Routes.SCREENSAVER) { ScreensaverScreen(onOpenMessage = openMessage) }
            composable(
                Routes.MESSAGE_DETAIL,
                arguments = listOf(
                    navArgument(Routes.ARG_MESSAGE_ID) { type = NavType.IntType },
                    navArgument(Routes.ARG_MESSAGE_IDS) { type = NavType.StringType; defaultValue = "" },
                ),
            ) { entry ->
                val messageId = entry.arguments?.getInt(Routes.ARG_MESSAGE_ID) ?: 0
                val ids = entry.arguments?.getString(Routes.ARG_MESSAGE_IDS).orEmpty()
                    .split(',').mapNotNull { it.toIntOrNull() }
                val back: () -> Unit = { navController.popBackStack() }
                MessageDetailScreen(messageId = messageId, ids = ids, onClose = back, onDeleted = back)
            }
        }
    }
}
