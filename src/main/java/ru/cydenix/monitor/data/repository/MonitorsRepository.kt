/*
 * Exposes monitor operations as suspend functions, each returning an AppResult. Every method
 * forwards its arguments unchanged to one ApiService call and wraps that call in safeApiCall, so
 * callers get an AppResult instead of the raw ApiService result. The repository keeps no state
 * between calls.
 */
package ru.cydenix.monitor.data.repository

import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.remote.ApiService
import ru.cydenix.monitor.data.remote.dto.AcceptAllResponse
import ru.cydenix.monitor.data.remote.dto.AvailableMonitorsResponse
import ru.cydenix.monitor.data.remote.dto.CreateMonitorResponse
import ru.cydenix.monitor.data.remote.dto.MonitorDetailResponse
import ru.cydenix.monitor.data.remote.dto.MonitorsResponse
import ru.cydenix.monitor.data.remote.dto.SimpleResponse

/**
 * Holds only the injected api and caches nothing, so every method calls api again.
 */
class MonitorsRepository(private val api: ApiService) {

    suspend fun loadMonitors(): AppResult<MonitorsResponse> = safeApiCall { api.monitors() }

    suspend fun loadMonitor(monitorId: Int): AppResult<MonitorDetailResponse> =
        safeApiCall { api.monitor(monitorId) }

    suspend fun updateProfile(monitorId: Int, name: String, city: String): AppResult<SimpleResponse> =
        safeApiCall { api.updateMonitorProfile(monitorId, name, city) }

    /**
     * The Boolean is turned into the string "1" or "0" before it reaches the api, so accept = true
     * sends "1".
     */
    suspend fun setAcceptAll(monitorId: Int, accept: Boolean): AppResult<AcceptAllResponse> = safeApiCall {
        api.setMonitorAcceptAll(monitorId, if (accept) "1" else "0")
    }

    suspend fun resetMonitor(monitorId: Int): AppResult<SimpleResponse> =
        safeApiCall { api.resetMonitor(monitorId) }

    suspend fun deleteMonitor(monitorId: Int): AppResult<SimpleResponse> =
        safeApiCall { api.deleteMonitor(monitorId) }

    suspend fun addWifi(monitorId: Int, ssid: String, password: String): AppResult<SimpleResponse> =
        safeApiCall { api.addMonitorWifi(monitorId, ssid, password) }

    /**
     * Both ids are passed, so the wifi entry is identified within a given monitor.
     */
    suspend fun deleteWifi(monitorId: Int, wifiId: Int): AppResult<SimpleResponse> =
        safeApiCall { api.deleteMonitorWifi(monitorId, wifiId) }

    suspend fun unblockSender(monitorId: Int, blockId: Int): AppResult<SimpleResponse> =
        safeApiCall { api.unblockSender(monitorId, blockId) }

    suspend fun loadAvailable(): AppResult<AvailableMonitorsResponse> =
        safeApiCall { api.availableMonitors() }

    suspend fun createMonitor(name: String): AppResult<CreateMonitorResponse> =
        safeApiCall { api.createMonitor(name) }

    /**
     * Favorites are keyed by the String monitorUid, not by the Int monitorId the other methods
     * take.
     */
    suspend fun addFavorite(monitorUid: String, label: String): AppResult<SimpleResponse> =
        safeApiCall { api.addFavorite(monitorUid, label) }

    /**
     * Removal needs only favoriteId and no monitor id.
     */
    suspend fun removeFavorite(favoriteId: Int): AppResult<SimpleResponse> =
        safeApiCall { api.removeFavorite(favoriteId) }
}
