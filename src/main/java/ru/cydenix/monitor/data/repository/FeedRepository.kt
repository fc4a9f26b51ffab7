/*
 * Loads the feed through safeApiCall; a success has its cards passed through dedupedCards(), while
 * an error is returned as is.
 */
package ru.cydenix.monitor.data.repository

import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.remote.ApiService
import ru.cydenix.monitor.data.remote.dto.FeedResponse

class FeedRepository(private val api: ApiService) {

    suspend fun loadFeed(): AppResult<FeedResponse> =
        when (val result = safeApiCall { api.feed() }) {
            is AppResult.Success -> AppResult.Success(result.data.dedupedCards())
            is AppResult.Error -> result
        }
}
