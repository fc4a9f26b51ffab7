/*
 * Renders the body of the WiFi-adding dialog from a WifiScanUiState and two flags, manual and
 * chosen, that the caller owns. When manual is set, it shows the ManualWifiAdd form. Otherwise it
 * shows the scan status, the connected network and the list of found networks. Secured networks
 * are written into chosen. Open networks and manual entries go straight to onAdd. The composable
 * only reads scanState and calls scanner.scan() or scanner.copyReport(), so fresh results reach it
 * only through that state. wifiSignalEmoji turns each network's level into an icon.
 */
package ru.cydenix.monitor.ui.monitor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Содержимое диалога добавления WiFi-сети: режим ручного ввода либо список обнаруженных
 * поблизости сетей, кнопки сканирования и копирования проверки, а также ссылка на
 * настройки при заблокированном Android разрешении.
 */
@Composable
internal fun WifiScanDialogContent(
    onAdd: (String, String) -> Unit,
    context: Context,
    scanState: State<WifiScanUiState>,
    savedSsids: List<String>,
    manual: MutableState<Boolean>,
    chosen: MutableState<ScannedWifi?>,
    scanner: WifiScanner,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("📶 WiFi-сети вокруг", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)

        // The same manual flag is read again for the footer row. Both regions switch together, and
        // the footer offers the way back to scanning.
        if (manual.value) {
            ManualWifiAdd(onAdd)
        } else {
            Text(
                "Тап по сети — ввод пароля: Android пароли чужих сетей не показывает.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The scanning flag also disables the refresh button below, so a second scan cannot be
            // started while one is running.
            if (scanState.value.scanning) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Ищем сети…", style = MaterialTheme.typography.bodySmall)
                }
            }
            // The message is drawn in the error colour and the diagnostics in the neutral colour.
            // Each line is left out when its value is null.
            scanState.value.message?.let {
                Text(it, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error)
            }
            scanState.value.diagnostics?.let {
                Text(it, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Сеть, к которой подключён телефон: кнопка выбирает её для ввода пароля.
            scanState.value.connectedSsid?.let { ssid ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Телефон подключён к «$ssid»",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // This builds an entry with level 0 and needsPassword true, so the connected
                    // network always goes through password entry, even if it is open. Level 0
                    // would show green in wifiSignalEmoji, because 0 is at least -55.
                    TextButton(onClick = {
                        chosen.value = ScannedWifi(ssid = ssid, level = 0, needsPassword = true)
                    }) { Text("+") }
                }
            }
            // Копирует отчёт проверки в буфер обмена и показывает подсказку.
            if (scanState.value.report != null) {
                TextButton(onClick = {
                    scanner.copyReport()
                    Toast.makeText(
                        context,
                        "Проверка скопирована — вставьте её в чат",
                        Toast.LENGTH_LONG,
                    ).show()
                }) { Text("📋 Скопировать проверку") }
            }
            // Ссылка на системные настройки приложения, когда разрешение заблокировано.
            if (scanState.value.permissionBlocked) {
                // This opens the system details page for this app. The package URI is built from
                // context.packageName, so the user can grant the blocked permission there.
                TextButton(onClick = {
                    context.startActivity(Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ))
                }) { Text("⚙ Открыть настройки приложения") }
            }
            if (scanState.value.networks.isNotEmpty()) {
                // The list height is capped at 300dp. Longer lists scroll inside that height
                // instead of growing the dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                    // LazyColumn keys must be unique, so this relies on networks holding each SSID
                    // only once.
                    items(scanState.value.networks, key = { it.ssid }) { net ->
                        val alreadySaved = savedSsids.any {
                            it.equals(net.ssid, ignoreCase = true)
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable(enabled = !alreadySaved) {
                                    // An open network is added at once with an empty password. A
                                    // secured one is handed to the caller through chosen for
                                    // password entry.
                                    if (net.needsPassword) chosen.value = net else onAdd(net.ssid, "")
                                }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The lock mark is appended only for networks that need a password.
                            Text(
                                "${wifiSignalEmoji(net.level)} ${net.ssid}" +
                                    if (net.needsPassword) " 🔒" else "",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // On the right, rows already saved show a muted check label, and all
                            // other rows show a primary-coloured plus.
                            Text(
                                if (alreadySaved) "✅ добавлена" else "+",
                                style = MaterialTheme.typography.labelSmall,
                                color = if (alreadySaved) MaterialTheme.colorScheme.onSurfaceVariant
                                    else MaterialTheme.colorScheme.primary,
                            )
                        }
                        // A divider follows every row, including the last one.
                        HorizontalDivider()
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (manual.value) {
                // Switching back to scan mode removes ManualWifiAdd from the composition, which
                // discards any text typed into it.
                TextButton(onClick = { manual.value = false }) { Text("Сканировать", maxLines = 2) }
            } else {
                // Refresh only asks the scanner to scan. The spinner and the new list appear once
                // scanState changes.
                OutlinedButton(
                    onClick = { scanner.scan() },
                    enabled = !scanState.value.scanning,
                ) { Text("Обновить", maxLines = 2) }
                TextButton(onClick = { manual.value = true }) { Text("Ввести вручную", maxLines = 2) }
            }
        }
    }
}

/** Ручной ввод сети: имя (SSID) и пароль. */
@Composable
private fun ManualWifiAdd(onAdd: (String, String) -> Unit) {
    // Both fields are kept by remember, so they live only while this form stays in composition.
    // Leaving manual mode resets them to empty.
    var ssid by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    OutlinedTextField(
        value = ssid,
        onValueChange = { ssid = it },
        label = { Text("Имя сети (SSID)") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        label = { Text("Пароль") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // The SSID and password are passed exactly as typed. Nothing here trims them or rejects an
    // empty SSID.
    Button(onClick = { onAdd(ssid, password) }, modifier = Modifier.fillMaxWidth()) { Text("Добавить сеть") }
}

/** Уровень сигнала в dBm → значок. */
internal fun wifiSignalEmoji(level: Int): String = when {
    level >= -55 -> "🟢"
    level >= -70 -> "🟡"
    else -> "🔴"
}
