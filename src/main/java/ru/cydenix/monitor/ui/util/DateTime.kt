package ru.cydenix.monitor.ui.util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val shownFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/** "2026-12-16 15:40:00" (или ISO с T) → "16.12.2026 15:40"; нераспознанное — как есть. */
fun String?.formatDateTime(): String {
    if (isNullOrBlank()) return ""
    return runCatching {
        LocalDateTime.parse(take(19).replace(' ', 'T')).format(shownFormat)
    }.getOrDefault(this)
}
