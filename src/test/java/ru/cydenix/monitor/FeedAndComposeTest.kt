/*
 * Compose UI tests under Robolectric that drive MainActivity. Each class seeds accounts, monitors
 * and messages through its AppState rule before the activity starts. FeedTest checks the grouped
 * feed and that a card opens message detail. ComposeTest takes the compose form through its
 * validation messages to a send, then checks the multipart body of the one recorded POST to
 * /api/messages.
 */
package ru.cydenix.monitor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The feed shows the message groups, and a card opens message detail. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {
    /**
     * Rule order 0 is the outer rule, so this seeding finishes before the order 1 rule launches
     * MainActivity and the first screen loads it.
     */
    @get:Rule(order = 0)
    val state = AppState {
        // acceptAll lets the monitor take messages from other accounts, so olga's message below
        // can be addressed to it.
        val kitchen = me.createMonitor("Kitchen", acceptAll = true).id
        Account.register("olga").send("Привет от Ольги", kitchen)
        me.send("Моя заметка", kitchen)
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun feedShowsGroupsAndOpensMessage() {
        compose.waitForText("Привет от Ольги")
        compose.onNodeWithText("Сегодня").assertExists()
        compose.onNodeWithText("Моя заметка").assertExists()
        compose.onNodeWithText("olga").assertExists()

        compose.onNodeWithText("Привет от Ольги").performClick()
        compose.waitForText("Отправить комментарий")
        compose.onNodeWithText("Получатели:").assertExists()
    }
}

/** Compose and send. */
@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    @get:Rule(order = 0)
    val state = AppState {
        me.createMonitor("Kitchen")
        me.createMonitor("Hall")
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * single() fails the test unless exactly one message POST was recorded, so a repeated or
     * missing send is caught. readUtf8 drains the body buffer, so this is called once per test.
     */
    private fun sentParts(): String {
        val send = state.requests().single { it.path == "/api/messages" && it.method == "POST" }
        return send.body.readUtf8()
    }

    @Test
    fun manualModeSendsTextModeAndEachChosenMonitor() {
        compose.waitForText("Написать")
        compose.onNodeWithText("Написать").performClick()
        compose.onNodeWithText("Отправить сообщение").performClick()
        compose.waitForText("Введите текст или прикрепите картинку")

        compose.onNodeWithText("Сообщение").performTextInput("Ужин в семь")
        compose.onNodeWithText("Выбрать мониторы").performClick()
        compose.waitForText("Kitchen")
        compose.onNodeWithText("Отправить сообщение").performClick()
        compose.waitForText("Выберите хотя бы один монитор")

        compose.onNodeWithText("Kitchen").performClick()
        compose.onNodeWithText("Hall").performClick()
        compose.onNodeWithText("Отправить сообщение").performClick()
        compose.waitForText("Отправлено на 2 из 2 мониторов")
        // After the overlay the screen goes back to the feed, which shows the message.
        compose.waitUntilGone("Отправлено на 2 из 2")
        compose.waitForText("Ужин в семь")

        val body = sentParts()
        assertTrue(body.contains("Ужин в семь"))
        // Matches the whole mode part: its headers end with Content-Length 6, the byte length of
        // "manual", then the blank line and the value itself.
        assertTrue(body.contains("name=\"mode\"\r\nContent-Length: 6\r\n\r\nmanual"))
        assertEquals(2, Regex("name=\"monitors\\[]\"").findAll(body).count())
    }

    @Test
    fun pickedPictureGoesOutAsFilePart() {
        val picture = Uri.parse("content://ru.cydenix.test.gallery/photo/1")
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        shadowOf(state.app.contentResolver).registerInputStreamSupplier(picture) { ByteArrayInputStream(bytes) }
        compose.waitForText("Написать")
        compose.onNodeWithText("Написать").performClick()
        compose.onNodeWithText("Добавить фото").performClick()
        compose.waitForIdle()
        // The photo button started a picker for a result. Answering that intent with RESULT_OK and
        // the registered URI does what a user picking the picture would.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picture))
        compose.waitForText("Убрать фото")
        compose.onNodeWithText("Отправить сообщение").performClick()
        compose.waitForText("Отправлено на 2 из 2 мониторов")

        val body = sentParts()
        assertTrue(body.contains("name=\"image\"; filename=\"image.jpeg\""))
        assertTrue(body.contains("favorites"))
        // Bytes 1 to 5 are ASCII, so the UTF-8 read of the body and this ISO-8859-1 decoding give
        // the same five characters.
        assertTrue(body.contains(String(bytes, Charsets.ISO_8859_1)))
    }
}
