/*
 * Shows an update prompt once the composable enters composition: a single background fetch fills a
 * nullable state, and the dialog exists only while that state holds a version. Confirming hands
 * the version to openDownload, which builds the download URL and opens it in an outside app.
 */
package ru.cydenix.monitor.ui.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.cydenix.monitor.BuildConfig
import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.remote.dto.AppVersionDto
import ru.cydenix.monitor.di.rememberAppContainer

/**
 * Проверка обновлений. Сверяет код установленной версии с версией на сервере и
 * предлагает скачать новый .apk: показ диалога + открытие ссылки в браузере.
 * При любой ошибке ничего не показывает.
 */
@Composable
fun UpdateWatcher() {
    val context = LocalContext.current
    val container = rememberAppContainer()
    // Holds the remote version to offer; null means no dialog, and each dismiss path sets it back
    // to null.
    var newer by remember { mutableStateOf<AppVersionDto?>(null) }

    // The Unit key makes the fetch run once per entry into composition, so a dismissed dialog
    // stays hidden until the composable re-enters.
    LaunchedEffect(Unit) {
        // Any result other than Success ends the effect without touching state.
        val remote = (container.updateRepository.fetch() as? AppResult.Success)?.data
            ?: return@LaunchedEffect
        // Only a strictly higher versionCode counts; an equal or lower one leaves the dialog
        // hidden.
        if (remote.versionCode > BuildConfig.VERSION_CODE) newer = remote
    }

    // Returning early here renders nothing while no newer version is known.
    val version = newer ?: return
    AlertDialog(
        onDismissRequest = { newer = null },
        confirmButton = {
            TextButton(onClick = {
                openDownload(context, version)
                newer = null
            }) { Text("Скачать и установить") }
        },
        dismissButton = {
            TextButton(onClick = { newer = null }) { Text("Позже") }
        },
        title = { Text("Доступно обновление") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("На сервере лежит версия ${version.versionName} (у вас установлена ${BuildConfig.VERSION_NAME}).")
                if (version.notes.isNotBlank()) {
                    Text(version.notes, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(
                    "Скачайте и установите поверх — вход и настройки сохранятся.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    )
}

private fun openDownload(context: android.content.Context, version: AppVersionDto) {
    // Ссылка на APK может прийти абсолютной или относительной к серверу.
    val base = BuildConfig.BASE_URL.trimEnd('/')
    val url = if (version.apk.startsWith("http")) version.apk else if (version.apk.isNotBlank()) "$base/${version.apk.trimStart('/')}" else "$base/downloads/app-debug.apk"
    // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed from a context that is not an Activity.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A failed launch, such as no app to handle the URL, is swallowed silently.
    runCatching { context.startActivity(intent) }
}
