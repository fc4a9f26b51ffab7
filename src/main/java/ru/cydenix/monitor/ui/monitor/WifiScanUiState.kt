/*
 * Holds one snapshot of the Wi-Fi scan screen: scan progress, found networks, texts, report and
 * permission block.
 */
package ru.cydenix.monitor.ui.monitor

data class WifiScanUiState(
    val scanning: Boolean = false,
    val networks: List<ScannedWifi> = emptyList(),
    val message: String? = null,
    val diagnostics: String? = null,
    val connectedSsid: String? = null,
    val report: String? = null,
    val permissionBlocked: Boolean = false,
)
