/*
 * Holds the app's fixed, fully opaque ARGB colours; the orange shades and two of the greys feed
 * the Material colour schemes in CydenixTheme.
 */
package ru.cydenix.monitor.ui.theme

import androidx.compose.ui.graphics.Color

// Палитра приложения.
val Orange = Color(0xFFEF5A24)
val OrangeDark = Color(0xFFB8420F)
val OrangeLight = Color(0xFFFFB59A)

val Grey900 = Color(0xFF1B1B1B)
val Grey700 = Color(0xFF444444)
val Grey100 = Color(0xFFF2F2F2)

val greenOnline = Color(0xFF2E7D32)
val redOffline = Color(0xFFC62828)
val unreadRed = Color(0xFFEF1B2C)
val starYellow = Color(0xFFE2A100)
