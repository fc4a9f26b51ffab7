package ru.cydenix.monitor.ui.monitor

/** Одна доступная сеть Wi‑Fi: имя, уровень сигнала и признак защищённости. */
data class ScannedWifi(
    val ssid: String,
    val level: Int,
    val needsPassword: Boolean,
)
