/*
 * Runs one Wi-Fi scan for a Compose screen and publishes the outcome as a single WifiScanUiState
 * through state. scan() checks the manager, the permissions in list order, Wi-Fi and location,
 * then registers the results receiver and starts a coroutine that requests a scan and waits for
 * newer cached results. Whichever finishes first, the broadcast or the end of the wait, calls
 * readResults(), which cancels the coroutine and publishes the state. The scanning flag in that
 * state stops a late broadcast or coroutine from reading a second time. When no named network is
 * found, the state carries a hint, a short diagnostic line and a full report that copyReport()
 * puts on the clipboard; early stops go through show() the same way.
 */
package ru.cydenix.monitor.ui.monitor

import android.Manifest
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Запрашивает сканирование WiFi, собирает список найденных сетей и готовит
 * подсказки и диагностический отчёт, если список получить не удалось.
 */
class WifiScanner(
    private val context: Context,
    private val scope: CoroutineScope,
    private val requestPermission: (String) -> Unit
) {
    /**
     * Null when the system has no Wi-Fi service; scan() then stops at once, and the helpers below
     * fall back to false, zero or an empty list.
     */
    private val manager: WifiManager? = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as? WifiManager
    /**
     * Each update replaces the whole state object, so any field not passed to the constructor goes
     * back to its default.
     */
    private val _state = mutableStateOf(WifiScanUiState())
    val state: State<WifiScanUiState> = _state
    /**
     * Newest ScanResult timestamp in the cache before the current scan started; the wait loop
     * treats any larger timestamp as fresh results.
     */
    private var seenTimestamp = 0L
    /**
     * Prevents registering the receiver twice; stays false if registration threw.
     */
    private var bound = false
    /**
     * Outcome of the last startScan() call: null before any attempt in this scan, false when it
     * was refused or threw; it picks a hint and appears in both reports.
     */
    private var scanAccepted: Boolean? = null
    private var scanError: String? = null
    /**
     * Cancelled by readResults() and show() so that a wait finishing late cannot overwrite a newer
     * state.
     */
    private var waitJob: Job? = null
    /**
     * Set just before requestPermission is called; onPermissionResult reads it to word the refusal
     * message.
     */
    private var pendingPermission: String? = null

    private val resultsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Результаты читаем, только пока идёт наше сканирование.
            if (_state.value.scanning) readResults()
        }
    }

    /**
     * На Android 13+ кроме геолокации нужно ещё разрешение NEARBY_WIFI_DEVICES.
     */
    val permissions: List<String> = buildList {
        // The order matters because scan() requests only the first missing entry, so on Android
        // 13+ nearby devices is asked for before location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
        add(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Each early return publishes a hint through show() without starting a scan; only the full
     * path clears scanAccepted and scanError and sets scanning to true.
     */
    fun scan() {
        val currentManager = manager
        if (currentManager == null) {
            show("Телефон не умеет искать WiFi-сети")
            return
        }
        permissions.firstOrNull { !granted(it) }?.let { permission ->
            // Сначала запрашиваем недостающее разрешение; скан продолжится в onPermissionResult.
            pendingPermission = permission
            requestPermission(permission)
            return
        }
        if (!currentManager.isWifiEnabled) {
            show("Wi-Fi на телефоне выключен — включите его и нажмите «Ещё раз»")
            return
        }
        if (!locationEnabled()) {
            show("Включите геолокацию: Android отдаёт список WiFi-сетей только при ней. Координаты приложение не читает и никуда не отправляет")
            return
        }

        // Registered here so that a results broadcast arriving during the wait can end it early.
        bind()
        scanAccepted = null
        scanError = null
        // Taken before the request, so results already sitting in the cache are not mistaken for
        // new ones.
        seenTimestamp = resultsTimestamp()
        _state.value = WifiScanUiState(scanning = true)
        // A repeated scan() replaces any wait that is still running.
        waitJob?.cancel()
        waitJob = scope.launch {
            // До трёх попыток startScan() в пределах 8 секунд, затем ждём свежих результатов.
            var remainingRetries = SCAN_ATTEMPTS
            val deadline = SystemClock.elapsedRealtime() + SCAN_TIMEOUT_MS
            // If SCAN_ATTEMPTS were 3 and every call were refused, startScan() would run three
            // times with a pause after each; a true result ends the loop at once, and passing the
            // deadline ends it early.
            while (remainingRetries > 0 && !startScanOnce()) {
                remainingRetries--
                if (SystemClock.elapsedRealtime() >= deadline) break
                delay(SCAN_RETRY_MS)
            }
            // The retries above use up part of the same deadline, so this polling gets whatever
            // time is left.
            while (SystemClock.elapsedRealtime() < deadline) {
                delay(RESULT_POLL_MS)
                if (resultsTimestamp() > seenTimestamp) break
            }
            // Also reached on timeout, so the screen gets a result even without a broadcast; the
            // check skips it when the receiver has already read.
            if (_state.value.scanning) readResults()
        }
    }

    /**
     * The pending permission is cleared first; on a grant, scan() runs again and may request the
     * next missing permission from the list.
     */
    internal fun onPermissionResult(granted: Boolean) {
        val permission = pendingPermission
        pendingPermission = null
        if (granted) {
            // Разрешение дано — сразу пробуем ещё раз.
            scan()
            return
        }
        show(
            if (permission == Manifest.permission.ACCESS_FINE_LOCATION)
                "Без доступа к геолокации Android не показывает список WiFi-сетей — разрешите его в настройках приложения"
            else
                "Без разрешения «устройства поблизости» Android не показывает список WiFi-сетей",
            permissionBlocked = true
        )
    }

    /**
     * Копирует отчёт в буфер обмена и возвращает его текст.
     */
    fun copyReport(): String {
        // Reuses the stored report when there is one; otherwise it builds a report from the
        // current cache and state.
        val report = _state.value.report
            ?: reportFor(scanResults(), _state.value.networks, _state.value.message)
        // Clipboard failures are swallowed, and the text is still returned to the caller.
        runCatching {
            context.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("Cydenix WiFi", report))
        }
        return report
    }

    fun bind() {
        if (bound) return
        // Registered as not exported, so only the system or this app can deliver this action to
        // the receiver.
        bound = runCatching {
            ContextCompat.registerReceiver(
                context,
                resultsReceiver,
                IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }.isSuccess
    }

    /**
     * After unbind(), broadcasts no longer end the wait early, but the coroutine's deadline still
     * does.
     */
    fun unbind() {
        if (!bound) return
        bound = false
        runCatching { context.unregisterReceiver(resultsReceiver) }
    }

    /**
     * Returns false when there is no manager or on an exception, recording the exception text in
     * scanError; every call's outcome is stored in scanAccepted.
     */
    private fun startScanOnce(): Boolean {
        val currentManager = manager ?: return false
        return runCatching { currentManager.startScan() }
            .onFailure { scanError = it.toString() }
            .getOrDefault(false)
            .also { scanAccepted = it }
    }

    private fun readResults() {
        waitJob?.cancel()
        val raw = scanResults()
        // Counted on the raw list, because unnamed entries usually mean missing location access;
        // the count feeds the hint and the diagnostics.
        val hidden = raw.count { it.SSID.isNullOrBlank() || it.SSID.startsWith("<") }
        // Sorting by level before distinctBy keeps the strongest entry for each SSID; for example,
        // -70 and -50 dBm under the same name leave only -50.
        val networks = raw.mapNotNull { result ->
            // Сети без имени или с именем, начинающимся с «<», пропускаем.
            val name = result.SSID?.takeIf { it.isNotBlank() && !it.startsWith("<") }
                ?: return@mapNotNull null
            ScannedWifi(name, result.level, needsPassword(result.capabilities))
        }
            .sortedByDescending { it.level }
            .distinctBy { it.ssid }

        // Checked again here because permissions can be revoked while the scan waits.
        val missingPermission = permissions.firstOrNull { !granted(it) }
        // The first matching cause wins, so a missing permission is reported before Wi-Fi or
        // location being off; message is null whenever any named network was found.
        val message = when {
            networks.isNotEmpty() -> null
            missingPermission != null -> "Разрешите приложению «устройства поблизости» и геолокацию: без этих разрешений Android список сетей не отдаёт"
            manager?.isWifiEnabled != true -> "Wi-Fi на телефоне выключен — включите его и нажмите «Ещё раз»"
            !locationEnabled() -> "Включите геолокацию в телефоне: Android отдаёт список WiFi-сетей только при ней"
            hidden > 0 -> "Android вернул сети без имён: разрешите геолокацию и нажмите «Ещё раз»"
            scanAccepted == false -> "Телефон отказал приложению в сканировании: Android разрешает не больше 4 сканирований за 2 минуты. Нажмите «Ещё раз» через минуту или введите сеть вручную"
            else -> "Android не отдал список сетей. Нажмите «Ещё раз»; если так же — скопируйте проверку и пришлите её в чат"
        }
        _state.value = WifiScanUiState(
            scanning = false,
            networks = networks,
            message = message,
            diagnostics = if (networks.isEmpty()) diagnosticsText(raw.size, hidden) else null,
            connectedSsid = if (networks.isEmpty()) currentSsid() else null,
            // Диагностика и отчёт нужны, только когда список сетей пуст.
            report = if (networks.isEmpty()) reportFor(raw, networks, message) else null,
            permissionBlocked = missingPermission != null
        )
    }

    /**
     * Keeps the previous network list and connected SSID but drops diagnostics, and always
     * rebuilds the report from the current cache.
     */
    private fun show(message: String, permissionBlocked: Boolean = false) {
        waitJob?.cancel()
        _state.value = WifiScanUiState(
            scanning = false,
            networks = _state.value.networks,
            message = message,
            connectedSsid = _state.value.connectedSsid,
            report = reportFor(scanResults(), _state.value.networks, message),
            permissionBlocked = permissionBlocked
        )
    }

    /**
     * The permission count is measured against the list for this API level; for example, on API
     * 33+ with only location granted it prints 1/2, and below API 33 the total is 1.
     */
    private fun diagnosticsText(found: Int, hidden: Int): String = buildString {
        append("Проверка: Android ").append(Build.VERSION.RELEASE)
        append(" (API ").append(Build.VERSION.SDK_INT).append("), ")
        append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        append(", геолокация ").append(if (locationEnabled()) "вкл" else "выкл")
        append(", Wi-Fi ").append(if (manager?.isWifiEnabled == true) "вкл" else "выкл")
        append(", разрешения ").append(permissions.count { granted(it) })
        append('/').append(permissions.size)
        append(", запрос скана ").append(
            when (scanAccepted) {
                true -> "принят"
                false -> "отклонён"
                null -> "не отправлялся"
            }
        )
        append(", сетей от Android ").append(found)
        if (hidden > 0) append(" (").append(hidden).append(" без имени)")
    }

    /**
     * Unlike the short line, the report lists all three permissions separately, includes the
     * startScan() exception text, and names each network when there are any.
     */
    private fun reportFor(
        raw: List<android.net.wifi.ScanResult>,
        networks: List<ScannedWifi>,
        message: String?
    ): String = buildString {
        append("Cydenix: проверка WiFi\n")
        append("телефон: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        append(" (").append(Build.DEVICE).append("), Android ").append(Build.VERSION.RELEASE)
        append(" (API ").append(Build.VERSION.SDK_INT).append(")")
        append(", targetSdk ").append(context.applicationInfo.targetSdkVersion).append('\n')
        append("разрешения: устройства поблизости ")
            .append(grantedText(Manifest.permission.NEARBY_WIFI_DEVICES))
        append(", геолокация ").append(grantedText(Manifest.permission.ACCESS_FINE_LOCATION))
        append(", примерная геолокация ")
            .append(grantedText(Manifest.permission.ACCESS_COARSE_LOCATION)).append('\n')
        append("геолокация включена: ").append(locationEnabled())
        append(", Wi-Fi включён: ").append(manager?.isWifiEnabled == true)
        append(", сканирование всегда доступно: ").append(scanAlwaysAvailable())
        append(", фон ограничен: ").append(backgroundRestricted()).append('\n')
        append("запрос скана: ").append(
            when (scanAccepted) {
                true -> "принят"
                false -> "отклонён"
                null -> "не отправлялся"
            }
        )
        scanError?.let { append(" (").append(it).append(')') }
        append("\nсетей в кэше Android: ").append(raw.size).append('\n')
        if (networks.isNotEmpty()) {
            append("сети: ").append(
                networks.joinToString {
                    "${it.ssid} (${it.level}dBm, ${if (it.needsPassword) "с паролем" else "открыта"})"
                }
            ).append('\n')
        }
        append("текущая сеть телефона: ").append(currentSsid() ?: "не видно").append('\n')
        message?.let { append("подсказка: ").append(it).append('\n') }
    }

    private fun grantedText(permission: String): String =
        if (granted(permission)) "есть" else "нет"

    private fun granted(permission: String): Boolean {
        // Below Android 13 this permission does not exist, so it counts as granted instead of
        // showing as a denial.
        if (permission == Manifest.permission.NEARBY_WIFI_DEVICES && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Any exception or missing service counts as location off; before API 28, either the GPS or
     * the network provider being on counts as enabled.
     */
    private fun locationEnabled(): Boolean = runCatching {
        val location = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return@runCatching false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) location.isLocationEnabled else
            location.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                location.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }.getOrDefault(false)

    /**
     * A name starting with "<" is treated as no connection, the same filter the scan list uses.
     */
    private fun currentSsid(): String? = runCatching { manager?.connectionInfo?.ssid }
        .getOrNull()
        ?.takeIf { it.isNotBlank() && !it.startsWith("<") }

    /**
     * Exceptions from the manager and a null list both yield an empty list.
     */
    private fun scanResults(): List<android.net.wifi.ScanResult> = runCatching {
        manager?.scanResults
    }.getOrNull().orEmpty()

    /**
     * Returns 0 for an empty cache, so any real result counts as newer than a scan started with
     * nothing cached.
     */
    private fun resultsTimestamp(): Long = scanResults()
        .maxOfOrNull { it.timestamp }
        ?: 0L

    /**
     * Always false below API 28, where this check is not available.
     */
    private fun backgroundRestricted(): Boolean = runCatching {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return@runCatching false
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        activityManager?.isBackgroundRestricted == true
    }.getOrDefault(false)

    /**
     * Any exception reads as false, so the report still builds.
     */
    private fun scanAlwaysAvailable(): Boolean = runCatching {
        manager?.isScanAlwaysAvailable == true
    }.getOrDefault(false)

}
