/*
 * Adds the stored token as a Bearer Authorization header to each outgoing request, and leaves the
 * request unchanged when the token is null or empty.
 */
package ru.cydenix.monitor.data.remote

import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import ru.cydenix.monitor.data.local.TokenStore

/** Подставляет Bearer-токен в каждый запрос. */
class AuthInterceptor(private val tokenStore: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // runBlocking holds the OkHttp call thread until the token is read.
        val token = runBlocking { tokenStore.getToken() }
        val request = if (token.isNullOrEmpty()) {
            chain.request()
        } else {
            chain.request().newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .build()
        }
        return chain.proceed(request)
    }
}
