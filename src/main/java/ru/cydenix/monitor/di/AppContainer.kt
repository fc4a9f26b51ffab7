/*
 * Builds the app's dependency graph once, in a fixed order: token storage and a session event
 * channel feed the network API, the API feeds every repository, and the session and message
 * helpers sit on top. The token store, the event channel and the app scope are shared state passed
 * to several objects. Composables reach the single instance through rememberAppContainer, which
 * reads it from the application object.
 */
package ru.cydenix.monitor.di

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import ru.cydenix.monitor.CydenixApp
import ru.cydenix.monitor.data.local.TokenStore
import ru.cydenix.monitor.data.remote.ApiService
import ru.cydenix.monitor.data.remote.NetworkModule
import ru.cydenix.monitor.data.remote.SessionEvents
import ru.cydenix.monitor.data.repository.AuthRepository
import ru.cydenix.monitor.data.repository.FeedRepository
import ru.cydenix.monitor.data.repository.InboxSeen
import ru.cydenix.monitor.data.repository.MessagesRepository
import ru.cydenix.monitor.data.repository.MonitorsRepository
import ru.cydenix.monitor.data.repository.NavUnread
import ru.cydenix.monitor.data.repository.SeenMessages
import ru.cydenix.monitor.data.repository.SessionManager
import ru.cydenix.monitor.data.repository.UpdateRepository

/**
 * Composition root: the single holder of application-level dependencies.
 * Screens obtain it through `rememberAppContainer()`.
 */
class AppContainer(context: Context) {

    /**
     * The application context is kept so that a container living as long as the app does not hold
     * whatever Context was passed in.
     */
    private val appContext = context.applicationContext

    /** App-lifetime scope for work that must outlive a single screen. */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Property initializers run in declaration order, so each object is declared above its first
     * use.
     */
    val tokenStore = TokenStore(appContext)

    /**
     * The same instance goes to the network module and to SessionManager, linking network-side
     * session events to session handling.
     */
    private val sessionEvents = SessionEvents()

    val apiService = NetworkModule.createApiService(tokenStore, sessionEvents)

    val authRepository = AuthRepository(apiService, tokenStore)
    val feedRepository = FeedRepository(apiService)
    val monitorsRepository = MonitorsRepository(apiService)
    val messagesRepository = MessagesRepository(apiService)
    val updateRepository = UpdateRepository(apiService)

    val sessionManager = SessionManager(tokenStore, authRepository, sessionEvents, appScope)

    val seenMessages = SeenMessages(messagesRepository, appScope)

    val navUnread = NavUnread(messagesRepository)

    val inboxSeen = InboxSeen(tokenStore)
}

/** Returns the application-wide [AppContainer] held by [CydenixApp]. */
@Composable
fun rememberAppContainer(): AppContainer {
    // Because remember is keyed on context, the lookup repeats only when LocalContext changes.
    val context = LocalContext.current
    // The cast throws if the application class is not CydenixApp.
    return remember(context) { (context.applicationContext as CydenixApp).container }
}
