/*
 * Compose tests under Robolectric for the session lifecycle. SignedOutTest starts without a token.
 * It checks sign-in with a wrong and then a right password, and registration past its
 * password-match rule. SignedInTest starts with a stored token. It checks sign-out, and that a
 * server forgetting all tokens sends the app back to sign-in.
 */
package ru.cydenix.monitor

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start and session check, sign in, register, sign out, session expiry. */
@RunWith(RobolectricTestRunner::class)
class SignedOutTest {
    @get:Rule(order = 0)
    val state = AppState(signedIn = false)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signInWithWrongPasswordShowsServerMessageThenSignsIn() {
        Account.register("anna", password = "right-one")
        compose.waitForText("Войти")
        compose.onNodeWithText("Email").performTextInput("anna@example.com")
        compose.onNodeWithText("Пароль").performTextInput("wrong-one")
        compose.onNodeWithText("Войти").performClick()
        // The server's own message is shown, not a generic one.
        compose.waitForText("Неверный email или пароль")

        compose.onNodeWithText("Пароль").performTextReplacement("right-one")
        compose.onNodeWithText("Войти").performClick()
        // Reaching the Лента tab shows that the sign-in went through.
        compose.waitForText("Лента")
    }

    @Test
    fun registerChecksItsRulesThenSignsIn() {
        compose.waitForText("Регистрация")
        compose.onNodeWithText("Регистрация").performClick()
        compose.onNodeWithText("Имя пользователя").performTextInput("boris")
        compose.onNodeWithText("Email").performTextInput("boris@example.com")
        compose.onNodeWithText("Пароль").performTextInput("secret1")
        compose.onNodeWithText("Повторите пароль").performTextInput("secret2")
        compose.onNodeWithText("Зарегистрироваться").performClick()
        // Mismatched passwords stop the registration with this message.
        compose.waitForText("Пароли не совпадают")

        // Replacing the text, rather than appending to it, makes the two fields match.
        compose.onNodeWithText("Повторите пароль").performTextReplacement("secret1")
        compose.onNodeWithText("Зарегистрироваться").performClick()
        compose.waitForText("Лента")
    }
}

/**
 * Starts with a stored token, so the main screen opens without signing in.
 */
@RunWith(RobolectricTestRunner::class)
class SignedInTest {
    @get:Rule(order = 0)
    val state = AppState(signedIn = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun storedTokenOpensMainScreenAndSignOutReturnsToSignIn() {
        // Мониторы is on the main screen, so the stored token was accepted.
        compose.waitForText("Мониторы")
        compose.onNodeWithText("Выйти").performClick()
        compose.waitForText("Войти")
    }

    @Test
    fun unauthorizedAnswerDropsToSignIn() {
        compose.waitForText("Мониторы")
        state.server.stub.reset() // the server forgets every token
        // The next protected call (the live unread poll) gets 401.
        compose.waitForText("Войти")
    }
}
