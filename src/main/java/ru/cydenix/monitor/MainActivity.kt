/*
 * Single activity that, on its first creation on Android 13 or newer, asks for the notification
 * permission if it is not yet granted, then sets the Compose content to AppRoot inside
 * CydenixTheme.
 */
package ru.cydenix.monitor

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import ru.cydenix.monitor.ui.navigation.AppRoot
import ru.cydenix.monitor.ui.theme.CydenixTheme

class MainActivity : ComponentActivity() {

    /** Отказ не мешает работе: входящие тогда слышны только звуком. */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android 13+: без POST_NOTIFICATIONS IncomingNotifier не может показать уведомление.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The savedInstanceState check stops the prompt from reappearing after rotation or
            // restore; the empty callback means the answer changes nothing here.
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            CydenixTheme { AppRoot() }
        }
    }
}
