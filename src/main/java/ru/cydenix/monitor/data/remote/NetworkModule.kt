/*
 * Builds the API client and a separate image client on top of OkHttp, and both use one JSON
 * configuration for Retrofit. In the API client, interceptors run in the order added: the token
 * header goes on first, then 401s are reported to SessionEvents, then logging. The image client
 * gets the token but no 401 handling or logging, so an expired token on an image request never
 * fires the session event.
 */
package ru.cydenix.monitor.data.remote

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit

import ru.cydenix.monitor.BuildConfig
import ru.cydenix.monitor.data.local.TokenStore

object NetworkModule {

    private val json = Json {
        ignoreUnknownKeys = true  // сервер может добавлять новые поля
        coerceInputValues = true  // неизвестные enum-значения → значение по умолчанию
        // With explicitNulls off, decoding also treats an absent field as null for a nullable
        // property without a default.
        explicitNulls = false     // null-поля не отправлять
    }

    fun createApiService(tokenStore: TokenStore, sessionEvents: SessionEvents): ApiService {
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(tokenStore))
            .addInterceptor(UnauthorizedInterceptor(sessionEvents::notifyExpired))
            .addInterceptor(loggingInterceptor())
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // Retrofit requires a base URL ending in a slash; the relative paths in ApiService append
        // to it.
        val retrofit = Retrofit.Builder()
            .baseUrl(BuildConfig.BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

        return retrofit.create(ApiService::class.java)
    }

    /** Отдельный клиент для картинок — авторизация нужна и им. */
    fun createImageClient(tokenStore: TokenStore): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(tokenStore))
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    private fun loggingInterceptor(): HttpLoggingInterceptor =
        HttpLoggingInterceptor().apply {
            // URL и код ответа на debug, тела запросов/ответов никогда.
            level =
                if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
        }
}
