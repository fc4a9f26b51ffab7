package ru.cydenix.monitor.ui.monitor

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

// Параметры сканирования Wi‑Fi.
internal const val SCAN_ATTEMPTS = 3
internal const val SCAN_RETRY_MS = 1_500L
internal const val RESULT_POLL_MS = 600L
internal const val SCAN_TIMEOUT_MS = 8_000L

/**
 * Требуется ли пароль для сети, — по строке [capabilities]. Без флагов
 * считаем сеть закрытой.
 */
internal fun needsPassword(capabilities: String?): Boolean =
    capabilities?.uppercase()?.let { caps ->
        listOf("WPA", "WEP", "SAE", "EAP").any(caps::contains)
    } ?: true

/**
 * Создаёт [WifiScanner], привязанный к жизненному циклу композиции;
 * рантайм-разрешение запрашивается через системный контракт RequestPermission.
 */
@Composable
fun rememberWifiScanner(): WifiScanner {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val holder = remember { mutableStateOf<WifiScanner?>(null) }

    // Результат запроса разрешения передаём через holder: launcher создаётся
    // раньше, чем сам сканер.
    val perm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok -> holder.value?.onPermissionResult(ok) }

    // Recreated only when the context or coroutine scope changes.
    val wifi = remember(ctx, scope) { WifiScanner(ctx, scope) { perm.launch(it) } }
    // Set after each committed composition, so the permission callback reaches the current
    // scanner; until then holder is null and a result is dropped.
    SideEffect { holder.value = wifi }
    // Keyed on the instance, so a replaced scanner is unbound before the new one is bound.
    DisposableEffect(wifi) { wifi.bind(); onDispose { wifi.unbind() } }
    return wifi
}
