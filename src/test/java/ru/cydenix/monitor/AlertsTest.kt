package ru.cydenix.monitor

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cydenix.monitor.data.remote.dto.AppVersionDto

/** A new inbox message posts a notification once the permission asked for at start is granted. */
@RunWith(RobolectricTestRunner::class)
class IncomingAlertTest {
    private var kitchen = 0

    @get:Rule(order = 0)
    val state = AppState { kitchen = me.createMonitor("Kitchen", acceptAll = true).id }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun newInboxMessagePostsNotification() {
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(state.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.waitForText("Лента")
        // The watcher's first poll only sets the baseline.
        compose.waitUntil(10_000) { state.app.container.navUnread.state.value.status != null }

        Account.register("olga").send("Ты дома?", kitchen)
        val notifications = shadowOf(state.app.getSystemService(NotificationManager::class.java))
        compose.waitUntil(15_000) { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("Новое личное сообщение", shadowOf(notification).contentText)
        assertEquals(R.drawable.ic_notify, notification.smallIcon.resId)
    }
}

/** A newer version on the server offers the download; the same version shows nothing. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule(order = 0)
    val state = AppState()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun newerVersionOffersDownloadAndSameVersionDoesNot() {
        compose.waitForText("Лента")
        compose.waitUntil(10_000) { state.requests().any { it.path == "/downloads/version.json" } }
        Thread.sleep(300) // lets the answer reach the screen
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Доступно обновление").fetchSemanticsNodes().isEmpty())

        state.server.stub.appVersion = AppVersionDto(5, "1.4", "Исправления", "downloads/app-1.4.apk")
        compose.activityRule.scenario.recreate()
        compose.waitForText("Доступно обновление")
        compose.onNodeWithText("На сервере лежит версия 1.4", substring = true).assertExists()
        compose.onNodeWithText("Скачать и установить").performClick()
        val intent = shadowOf(state.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(BuildConfig.BASE_URL + "downloads/app-1.4.apk", intent.dataString)
    }
}
