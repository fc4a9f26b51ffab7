/*
 * Checks rules below the UI by calling the app container's session manager, repositories and
 * RegisterViewModel directly, with no activity. answer() sets a fixed status and body for the next
 * server response. This shows how each status is handled: which statuses drop the token, which
 * error text comes back, and how login treats a 401. Register validation and card de-duplication
 * run without the server.
 */
package ru.cydenix.monitor

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.remote.dto.CabinetResponse
import ru.cydenix.monitor.data.remote.dto.FeedCardDto
import ru.cydenix.monitor.data.remote.dto.FeedGroupDto
import ru.cydenix.monitor.data.remote.dto.InboxCardDto
import ru.cydenix.monitor.data.repository.dedupedCards
import ru.cydenix.monitor.ui.login.RegisterViewModel

/** The rules the jobs rest on: session check, error mapping, register validation, de-duplication. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The default state holds a stored token, which the session and login tests rely on.
     */
    @get:Rule
    val state = AppState()

    private val container get() = state.app.container

    /**
     * Swaps the server's dispatcher for a queue holding one canned response, so the next request
     * gets this code and body whatever its path.
     */
    private fun answer(code: Int, body: String = "") = QueueDispatcher().also {
        it.enqueueResponse(MockResponse().setResponseCode(code).setBody(body))
        state.server.stub.server.dispatcher = it
    }

    @Test
    fun sessionCheckDropsTheTokenOnlyWhenTheServerRejectsIt() = runBlocking {
        answer(500, """{"message":"Сбой"}""")
        // A 500 is not a rejection: the check still succeeds and the token stays stored.
        assertTrue(container.sessionManager.refreshSession())
        assertNotNull(container.tokenStore.getToken())

        answer(401)
        assertFalse(container.sessionManager.refreshSession())
        assertNull(container.tokenStore.getToken())
    }

    @Test
    fun errorsCarryTheServerMessageOrAFallback() = runBlocking {
        answer(500, """{"message":"Сбой","code":7}""")
        assertEquals(AppResult.Error("Сбой"), container.monitorsRepository.loadMonitors())
        answer(404, "not json")
        // The body is not JSON, so the error text falls back to one built from the status, 404.
        assertEquals(AppResult.Error("Ошибка сервера (404)"), container.monitorsRepository.loadMonitors())
        answer(401)
        assertEquals(true, (container.monitorsRepository.loadMonitors() as AppResult.Error).unauthorized)
    }

    @Test
    fun wrongPasswordIsNoExpiredSession() = runBlocking {
        answer(401, """{"message":"Неверный email или пароль"}""")
        assertEquals(AppResult.Error("Неверный email или пароль", unauthorized = true), container.authRepository.login("mira@example.com", "x"))
        // A 401 from login must not clear the stored session.
        Thread.sleep(200)
        assertNotNull(container.tokenStore.getToken())
    }

    @Test
    fun registerRulesAreCheckedInOrder() {
        val viewModel = RegisterViewModel(container.authRepository)
        // Sets all four fields on the same view model and submits; each case overwrites the
        // previous one.
        fun errorFor(username: String, email: String, password: String, password2: String = password): String? {
            viewModel.onUsernameChange(username)
            viewModel.onEmailChange(email)
            viewModel.onPasswordChange(password)
            viewModel.onPassword2Change(password2)
            viewModel.submit()
            return viewModel.state.value.error
        }
        // " ab " is four characters but fails the 3-character minimum, so the name is trimmed
        // before the length check.
        assertEquals("Имя пользователя минимум 3 символа", errorFor(" ab ", "a@b.ru", "secret1"))
        assertEquals("Имя пользователя максимум 50 символов", errorFor("a".repeat(51), "a@b.ru", "secret1"))
        assertEquals("Имя пользователя: только латиница, цифры и _", errorFor("мира", "a@b.ru", "secret1"))
        // Each case passes every earlier rule, so the error shown is the first rule that fails.
        assertEquals("Некорректный email", errorFor("mira_2", "a@b", "secret1"))
        assertEquals("Пароль минимум 6 символов", errorFor("mira_2", "a@b.ru", "12345"))
        assertEquals("Пароли не совпадают", errorFor("mira_2", "a@b.ru", "secret1", "secret2"))
    }

    @Test
    fun duplicateCardsAreDroppedWithinEachList() {
        val card = FeedCardDto(id = 1, text = "first")
        val cabinet = CabinetResponse(
            groups = listOf(FeedGroupDto("a", cards = listOf(card, card.copy(text = "again"))), FeedGroupDto("b", cards = listOf(card))),
            inbox = listOf(InboxCardDto(2), InboxCardDto(2), InboxCardDto(3)),
        ).dedupedCards()
        // Card 1 appears twice in group a, and only the first, "first", stays. Group b keeps its
        // own copy, because duplicates are dropped only within each list.
        assertEquals(listOf(listOf("first"), listOf("first")), cabinet.groups.map { g -> g.cards.map { it.text } })
        // Inbox ids 2, 2, 3 become 2, 3.
        assertEquals(listOf(2, 3), cabinet.inbox.map { it.id })
    }
}
