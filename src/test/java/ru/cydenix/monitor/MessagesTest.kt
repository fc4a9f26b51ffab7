/*
 * Compose tests under Robolectric for the cabinet's history and inbox, message detail with its
 * pager, comments and screensaver star, the screensaver list, and read marking of feed cards. The
 * seeding block stores the kitchen monitor id and the ids of two own messages in fields. The tests
 * use these ids to build API paths such as api/message/$second/comments, then check server state
 * through state.me after each UI action.
 */
package ru.cydenix.monitor

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cabinet, screensaver, message detail, read marks. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    /**
     * These fields are written by the seeding block, so they hold real ids only once the order 0
     * rule has run.
     */
    private var kitchen = 0
    private var first = 0
    private var second = 0

    @get:Rule(order = 0)
    val state = AppState {
        kitchen = me.createMonitor("Kitchen", acceptAll = true).id
        first = me.send("Первое", kitchen)
        second = me.send("Второе", kitchen)
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun open(tab: String) {
        compose.waitForText(tab)
        compose.onNodeWithText(tab).performClick()
    }

    @Test
    fun cabinetShowsHistoryAndInboxDeletesAndBlocks() {
        val olga = Account.register("olga")
        olga.send("Привет", kitchen)
        olga.send("Купи хлеб", kitchen)
        open("Кабинет")
        compose.waitForText("Первое")
        // History counts the two seeded own messages; olga's two messages go to the inbox instead.
        compose.onNodeWithText("История (2)").assertExists()
        compose.onNodeWithText("Входящие (2)").performClick()
        compose.waitForText("Купи хлеб")
        compose.onNodeWithText("Привет").assertExists()

        // Index 0 is the newest inbox card, "Купи хлеб", which is why that text is the one that
        // disappears.
        compose.onAllNodesWithText("🗑 Удалить")[0].performClick()
        compose.waitUntilGone("Купи хлеб")
        compose.onAllNodesWithText("🚫 Заблокировать")[0].performClick()
        compose.waitForText("Пользователь olga заблокирован на ваших мониторах")
        // Blocking adds one block for olga on kitchen, the only monitor in this setup.
        assertEquals(1, state.me.get("api/monitor/$kitchen")["blocks"]!!.jsonArray.size)

        // The blocked sender's remaining message still opens detail.
        compose.onNodeWithText("Привет").performClick()
        compose.waitForText("Отправить комментарий")
    }

    @Test
    fun detailPagesCommentsTogglesScreensaverAndDeletes() {
        compose.waitForText("Первое")
        compose.onNodeWithText("Первое").performClick()
        compose.waitForText("Отправить комментарий")
        // The feed lists the newest first, so the other message is one page to the left.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            .performTouchInput { swipeRight() }
        compose.waitForText("Второе")

        compose.onNodeWithText("Комментарий").performTextInput("Не забудь")
        compose.onNodeWithText("Отправить комментарий").performClick()
        compose.waitForText("Не забудь")
        // The comment went to the page swiped to.
        assertEquals(1, state.me.get("api/message/$second/comments")["count"]!!.jsonPrimitive.int)
        compose.onAllNodesWithText("✕")[0].performClick()
        compose.waitUntilGone("Не забудь")

        compose.onNodeWithText("☆").performClick()
        compose.waitForText("★")
        assertEquals(1, state.me.get("api/screensaver")["total"]!!.jsonPrimitive.int)

        compose.onNodeWithText("Удалить").performClick()
        compose.waitForText("Первое")
        compose.waitUntilGone("Второе")
        // Deleting the shown message drops the feed total from 2 to 1, and detail falls back to
        // "Первое".
        assertEquals(1, state.me.get("api/feed")["total"]!!.jsonPrimitive.int)
    }

    @Test
    fun screensaverListOpensMessage() {
        // The message is added through the API before the tab opens, so the list loads it when
        // first shown.
        state.me.post("api/message/$first/to-screensaver")
        open("Заставка")
        compose.waitForText("Первое")
        compose.onNodeWithText("Всего: 1").assertExists()
        compose.onNodeWithText("Первое").performClick()
        compose.waitForText("Отправить комментарий")
        // The filled star shows that the opened message is in the screensaver.
        compose.onNodeWithText("★").assertExists()
    }

    @Test
    fun cardSeenForThreeSecondsIsMarkedRead() {
        Account.register("olga").send("Новое от Ольги", kitchen)
        // Only the incoming message counts as unread; the two own messages do not.
        assertEquals(1, state.me.get("api/messages/nav-unread")["feed"]!!.jsonPrimitive.int)
        open("Лента")
        compose.waitForText("Новое от Ольги")
        // Polls the server for up to 15 s while the card stays on screen. The marking must also
        // have gone through a comments/read request.
        compose.waitUntil(15_000) { state.me.get("api/messages/nav-unread")["feed"]!!.jsonPrimitive.int == 0 }
        assertTrue(state.requests().any { it.path!!.endsWith("/comments/read") })
    }
}
