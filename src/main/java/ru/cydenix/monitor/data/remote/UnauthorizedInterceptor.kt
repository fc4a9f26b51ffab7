package ru.cydenix.monitor.data.remote

import okhttp3.Interceptor
import okhttp3.Response

/** Превращает ответ 401 на защищённых запросах в событие протухшей сессии. */
class UnauthorizedInterceptor(private val onUnauthorized: () -> Unit) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // 401 от /login и /register — это не протухшая сессия
        val path = chain.request().url.encodedPath
        // Only the status code is checked. The 401 response is still returned to the caller
        // unchanged.
        if (response.code == 401 && !isAuthEntryPoint(path)) {
            onUnauthorized()
        }
        return response
    }

    /**
     * A suffix match holds whatever path prefix comes from the base URL.
     */
    private fun isAuthEntryPoint(path: String): Boolean =
        path.endsWith("/api/auth/login") || path.endsWith("/api/auth/register")
}
