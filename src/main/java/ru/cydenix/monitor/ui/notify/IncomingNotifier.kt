package ru.cydenix.monitor.ui.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ru.cydenix.monitor.MainActivity
import ru.cydenix.monitor.R

/** Alert for new inbox messages (sound + status bar notification). */
class IncomingNotifier(private val context: Context) {

    private var ringtone: Ringtone? = null

    fun notifyIncoming(count: Int) {
        // The sound plays even when notifications are off or not permitted, because
        // postNotification returns early only after this.
        playSound()
        postNotification(count)
    }

    private fun postNotification(count: Int) {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        // From Android 13, posting also needs the runtime POST_NOTIFICATIONS grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }
        createChannel()

        val launch = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK allows starting from a non-activity context. CLEAR_TOP drops activities
            // above an existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_IMMUTABLE,
        )

        val text = if (count > 1) {
            "Новых личных сообщений: $count"
        } else {
            "Новое личное сообщение"
        }

        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Cydenix")
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        try {
            // A fixed id replaces the previous alert instead of stacking another.
            manager.notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
            // Permission checked above.
        }
    }

    private fun createChannel() {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is kept as is, so edits to its name, importance or sound here don't
        // reach it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Личные сообщения",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Сообщения, присланные на мои мониторы"
            // The channel is silent so the only tone is the one from playSound.
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)
    }

    private fun playSound() {
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: return
            // The previous tone is stopped so rapid alerts don't overlap; only the latest Ringtone
            // is kept.
            ringtone?.stop()
            val next = RingtoneManager.getRingtone(context, uri) ?: return
            ringtone = next
            next.play()
        } catch (_: Exception) {
            // Sound is best effort.
        }
    }

    companion object {
        private const val CHANNEL_ID = "cydenix_incoming"
        private const val NOTIFICATION_ID = 1001
    }
}
