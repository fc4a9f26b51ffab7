/*
 * Loads app version information from the API, with safeApiCall turning the call's outcome into an
 * AppResult.
 */
package ru.cydenix.monitor.data.repository

import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.remote.ApiService
import ru.cydenix.monitor.data.remote.dto.AppVersionDto

class UpdateRepository(
    private val apiService: ApiService
) {
    suspend fun fetch(): AppResult<AppVersionDto> =
        safeApiCall { apiService.appVersion() }
}
