/*
 * Signed-out flow that switches between a login form and a registration form, both laid out by the
 * shared scrollable AuthForm. Login keeps its fields in composition and calls AuthRepository
 * directly in a coroutine tied to the screen; registration keeps everything in RegisterViewModel
 * and watches its success flag. Each path calls onLoggedIn after the request succeeds and leaves
 * navigation to the caller.
 */
package ru.cydenix.monitor.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import ru.cydenix.monitor.CydenixApp
import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.di.rememberAppContainer

/** Вход и регистрация: экран без сессии. */
@Composable
fun SignedOutScreen(onLoggedIn: () -> Unit) {
    // rememberSaveable keeps the chosen form across rotation.
    var registering by rememberSaveable { mutableStateOf(false) }
    if (registering) {
        RegisterScreen(onLoggedIn = onLoggedIn, onBackToLogin = { registering = false })
    } else {
        LoginScreen(onLoggedIn = onLoggedIn, onRegisterClick = { registering = true })
    }
}

@Composable
private fun LoginScreen(onLoggedIn: () -> Unit, onRegisterClick: () -> Unit) {
    val authRepository = rememberAppContainer().authRepository
    val scope = rememberCoroutineScope()
    // Email is saveable but the password is only remembered, so after rotation the email stays and
    // the password field is empty.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Any edit of either field clears the previous error.
    var error by remember { mutableStateOf<String?>(null) }

    AuthForm(title = "Вход") {
        OutlinedTextField(
            value = email,
            onValueChange = { email = it; error = null },
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        PasswordField("Пароль", password) { password = it; error = null }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Enabled only with a non-blank email and a non-empty password, so "  " as email keeps it
        // off while a password of spaces is allowed; loading is set before the launch so a second
        // tap cannot start another request.
        Button(
            onClick = {
                loading = true
                scope.launch {
                    // Success calls onLoggedIn before loading is cleared; an error shows the
                    // error's message and re-enables the button.
                    when (val result = authRepository.login(email, password)) {
                        is AppResult.Success -> onLoggedIn()
                        is AppResult.Error -> error = result.message
                    }
                    loading = false
                }
            },
            enabled = !loading && email.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Войти") }
        // Switching to registration is blocked while a login request runs.
        TextButton(onClick = onRegisterClick, enabled = !loading) { Text("Регистрация") }
    }
}

@Composable
private fun RegisterScreen(
    onLoggedIn: () -> Unit,
    onBackToLogin: () -> Unit,
    viewModel: RegisterViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // The cast fails unless the Application is CydenixApp.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CydenixApp
                RegisterViewModel(app.container.authRepository)
            }
        },
    ),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on success: the flag is cleared before onLoggedIn, so the effect restarted by that
    // change does nothing and onLoggedIn runs once per success.
    LaunchedEffect(state.success) {
        if (state.success) {
            viewModel.onSuccessHandled()
            onLoggedIn()
        }
    }

    // All field values live in RegisterViewModel's state, so they survive rotation with the
    // ViewModel.
    AuthForm(title = "Регистрация") {
        OutlinedTextField(
            value = state.username,
            onValueChange = viewModel::onUsernameChange,
            label = { Text("Имя пользователя") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.email,
            onValueChange = viewModel::onEmailChange,
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        PasswordField("Пароль", state.password, viewModel::onPasswordChange)
        PasswordField("Повторите пароль", state.password2, viewModel::onPassword2Change)
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Unlike login, the button is gated only on loading, not on field contents.
        Button(onClick = viewModel::submit, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
            Text("Зарегистрироваться")
        }
        TextButton(onClick = onBackToLogin, enabled = !state.loading) { Text("Уже есть аккаунт — войти") }
    }
}

/**
 * Scroll comes before padding so the padding scrolls with the form; the app title and the given
 * title sit above the fields.
 */
@Composable
private fun AuthForm(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Cydenix Монитор", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text(title, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

/**
 * Masks the text and asks for a password keyboard.
 */
@Composable
private fun PasswordField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}
