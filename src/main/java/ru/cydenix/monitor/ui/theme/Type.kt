package ru.cydenix.monitor.ui.theme

import androidx.compose.material3.Typography

/** Стандартная типографика Material 3. */
val appTypography = Typography()
