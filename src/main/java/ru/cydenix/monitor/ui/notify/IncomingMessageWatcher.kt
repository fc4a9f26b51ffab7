package ru.cydenix.monitor.ui.notify

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay
import ru.cydenix.monitor.di.rememberAppContainer

@Composable
fun IncomingMessageWatcher() {
    val context = LocalContext.current
    val appContainer = rememberAppContainer()
    val notifier = remember(context) { IncomingNotifier(context.applicationContext) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the current state because ON_START may already have passed. The observer writes
    // it and the poll loop only reads it.
    val foreground = remember(lifecycle) {
        AtomicBoolean(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }

    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> foreground.set(true)
                Lifecycle.Event.ON_STOP -> foreground.set(false)
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    LaunchedEffect(Unit) {
        var lastInboxId: Int? = null
        var lastUpdatedAt = 0L
        // The first result only sets the baseline. Nothing is notified until a later successful
        // poll.
        var summary = appContainer.navUnread.refresh(lastInboxId)
        while (true) {
            val now = SystemClock.elapsedRealtime()
            // A null summary keeps the old baseline and time. After a gap over 90 s, the next rise
            // is absorbed without an alert.
            if (summary != null) {
                val baseline = lastInboxId
                // Notify only when a previous poll exists and is recent enough
                if (baseline != null && summary.lastInboxId > baseline && now - lastUpdatedAt <= 90_000L) {
                    // Shows at least 1, since lastInboxId already rose even if newInboxSince
                    // reports 0.
                    notifier.notifyIncoming(summary.newInboxSince.coerceAtLeast(1))
                }
                lastInboxId = summary.lastInboxId
                lastUpdatedAt = now
            }
            delay(if (foreground.get()) 5_000L else 30_000L)
            summary = appContainer.navUnread.refresh(lastInboxId)
        }
    }
}
