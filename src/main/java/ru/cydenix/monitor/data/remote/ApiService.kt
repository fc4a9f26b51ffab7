/*
 * Declares every HTTP call as a Retrofit suspend method, and NetworkModule turns the interface
 * into a working client whose relative paths resolve against the base URL and whose responses
 * decode through kotlinx JSON. Each method returns Response, so an HTTP error status comes back as
 * a value to check with isSuccessful and read with parseErrorMessage, while connection failures
 * throw and map through networkErrorMessage. Every request passes AuthInterceptor, and a 401 on
 * any path except login and register raises the session-expired event.
 */
package ru.cydenix.monitor.data.remote

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

import ru.cydenix.monitor.data.remote.dto.AcceptAllResponse
import ru.cydenix.monitor.data.remote.dto.AddCommentResponse
import ru.cydenix.monitor.data.remote.dto.AppVersionDto
import ru.cydenix.monitor.data.remote.dto.AvailableMonitorsResponse
import ru.cydenix.monitor.data.remote.dto.CabinetResponse
import ru.cydenix.monitor.data.remote.dto.CommentsResponse
import ru.cydenix.monitor.data.remote.dto.ComposeMonitorsResponse
import ru.cydenix.monitor.data.remote.dto.CreateMonitorResponse
import ru.cydenix.monitor.data.remote.dto.FeedResponse
import ru.cydenix.monitor.data.remote.dto.LoginRequest
import ru.cydenix.monitor.data.remote.dto.LoginResponse
import ru.cydenix.monitor.data.remote.dto.MeResponse
import ru.cydenix.monitor.data.remote.dto.MessageDetailResponse
import ru.cydenix.monitor.data.remote.dto.MonitorDetailResponse
import ru.cydenix.monitor.data.remote.dto.MonitorsResponse
import ru.cydenix.monitor.data.remote.dto.NavUnreadResponse
import ru.cydenix.monitor.data.remote.dto.RecipientsResponse
import ru.cydenix.monitor.data.remote.dto.RegisterRequest
import ru.cydenix.monitor.data.remote.dto.ScreensaverResponse
import ru.cydenix.monitor.data.remote.dto.SendResponse
import ru.cydenix.monitor.data.remote.dto.SimpleResponse

/**
 * Контракт API. Все пути начинаются с /api, кроме файла версии
 * приложения /downloads/version.json.
 */
interface ApiService {

    // ---------- Auth ----------

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    /**
     * Decodes into the same LoginResponse type as login.
     */
    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): Response<LoginResponse>

    /**
     * Takes no parameters; the only credential sent is the Bearer header from AuthInterceptor,
     * with an empty POST body.
     */
    @POST("api/auth/logout")
    suspend fun logout(): Response<SimpleResponse>

    /**
     * A 401 here is not on a login or register path, so it also fires the session-expired event.
     */
    @GET("api/auth/me")
    suspend fun me(): Response<MeResponse>

    // ---------- Кабинет, непрочитанное, версия ----------

    @GET("api/cabinet")
    suspend fun cabinet(): Response<CabinetResponse>

    /**
     * When sinceInboxId is null, Retrofit drops the query parameter entirely instead of sending an
     * empty value.
     */
    @GET("api/messages/nav-unread")
    suspend fun navUnread(
        @Query("since_inbox_id") sinceInboxId: Int?,
    ): Response<NavUnreadResponse>

    /** Файл версии приложения лежит за пределами /api. */
    @GET("downloads/version.json")
    suspend fun appVersion(): Response<AppVersionDto>

    // ---------- Мониторы ----------

    @GET("api/monitors")
    suspend fun monitors(): Response<MonitorsResponse>

    /**
     * Detail uses the singular monitor segment with the id substituted, while the list above uses
     * monitors.
     */
    @GET("api/monitor/{id}")
    suspend fun monitor(@Path("id") monitorId: Int): Response<MonitorDetailResponse>

    /**
     * FormUrlEncoded sends name as a form field in the body, not as JSON.
     */
    @FormUrlEncoded
    @POST("api/monitors/add")
    suspend fun createMonitor(@Field("name") name: String): Response<CreateMonitorResponse>

    /**
     * Both fields are non-null and are always sent together; the id travels only in the path.
     */
    @FormUrlEncoded
    @POST("api/monitor/{id}/profile")
    suspend fun updateMonitorProfile(
        @Path("id") monitorId: Int,
        @Field("name") name: String,
        @Field("city") city: String,
    ): Response<SimpleResponse>

    /**
     * Body-less POST, where the id in the path is the only input.
     */
    @POST("api/monitor/{id}/delete")
    suspend fun deleteMonitor(@Path("id") monitorId: Int): Response<SimpleResponse>

    @GET("api/monitors/available")
    suspend fun availableMonitors(): Response<AvailableMonitorsResponse>

    /**
     * Favorites are added by the monitor's string uid but removed by the favorite's own numeric id
     * below.
     */
    @FormUrlEncoded
    @POST("api/favorites/add")
    suspend fun addFavorite(
        @Field("monitor_uid") monitorUid: String,
        @Field("label") label: String,
    ): Response<SimpleResponse>

    @POST("api/favorites/{id}/remove")
    suspend fun removeFavorite(@Path("id") favoriteId: Int): Response<SimpleResponse>

    /**
     * Both ids go into the path: the monitor and the block record.
     */
    @POST("api/monitor/{id}/unblock/{blockId}")
    suspend fun unblockSender(
        @Path("id") monitorId: Int,
        @Path("blockId") blockId: Int,
    ): Response<SimpleResponse>

    @POST("api/monitor/{id}/reset")
    suspend fun resetMonitor(@Path("id") monitorId: Int): Response<SimpleResponse>

    /**
     * acceptAll is a String, so the caller picks the exact text put in the form field.
     */
    @FormUrlEncoded
    @POST("api/monitor/{id}/accept-all")
    suspend fun setMonitorAcceptAll(
        @Path("id") monitorId: Int,
        @Field("accept_all") acceptAll: String,
    ): Response<AcceptAllResponse>

    // ---------- Wi-Fi профили ----------

    @FormUrlEncoded
    @POST("api/monitor/{id}/wifi/add")
    suspend fun addMonitorWifi(
        @Path("id") monitorId: Int,
        @Field("ssid") ssid: String,
        @Field("password") password: String,
    ): Response<SimpleResponse>

    /**
     * Delete needs both the monitor id and the Wi-Fi profile id in the path.
     */
    @POST("api/monitor/{id}/wifi/{wifiId}/delete")
    suspend fun deleteMonitorWifi(
        @Path("id") monitorId: Int,
        @Path("wifiId") wifiId: Int,
    ): Response<SimpleResponse>

    // ---------- Сообщения ----------

    /** Отправка сообщения — multipart: все поля формы уходят частями. */
    @Multipart
    @POST("api/messages")
    suspend fun sendMessage(@Part parts: List<MultipartBody.Part>): Response<SendResponse>

    @GET("api/feed")
    suspend fun feed(): Response<FeedResponse>

    /**
     * Decodes into FeedResponse, the same type as feed.
     */
    @GET("api/screensaver")
    suspend fun screensaver(): Response<FeedResponse>

    @GET("api/message/{id}")
    suspend fun messageDetail(@Path("id") messageId: Int): Response<MessageDetailResponse>

    @GET("api/message/{id}/recipients")
    suspend fun recipients(@Path("id") messageId: Int): Response<RecipientsResponse>

    /**
     * Body-less POST, like the other delete and action endpoints in this interface.
     */
    @POST("api/message/{id}/delete")
    suspend fun deleteMessage(@Path("id") messageId: Int): Response<SimpleResponse>

    /**
     * Lives under api/user rather than api/monitors and decodes into its own response type.
     */
    @GET("api/user/monitors")
    suspend fun composeMonitors(): Response<ComposeMonitorsResponse>

    // ---------- Инбокс ----------

    @POST("api/message/{id}/to-screensaver")
    suspend fun toScreensaver(@Path("id") messageId: Int): Response<ScreensaverResponse>

    /**
     * Mirror of toScreensaver; both decode into ScreensaverResponse.
     */
    @POST("api/message/{id}/from-screensaver")
    suspend fun fromScreensaver(@Path("id") messageId: Int): Response<ScreensaverResponse>

    // ---------- Комментарии ----------

    @FormUrlEncoded
    @POST("api/message/{id}/comments")
    suspend fun addComment(
        @Path("id") messageId: Int,
        @Field("text") text: String,
    ): Response<AddCommentResponse>

    /**
     * Same path as addComment; only the GET method tells them apart.
     */
    @GET("api/message/{id}/comments")
    suspend fun comments(@Path("id") messageId: Int): Response<CommentsResponse>

    /**
     * Comment ids are scoped under the message id in the path.
     */
    @POST("api/message/{id}/comments/{commentId}/delete")
    suspend fun deleteComment(
        @Path("id") messageId: Int,
        @Path("commentId") commentId: Int,
    ): Response<SimpleResponse>

    /**
     * Marks read for the whole message; no comment id is sent.
     */
    @POST("api/message/{id}/comments/read")
    suspend fun markCommentsRead(@Path("id") messageId: Int): Response<SimpleResponse>

    /**
     * The argument is named messageId but goes into the api/inbox path.
     */
    @POST("api/inbox/{id}/delete")
    suspend fun deleteInbox(@Path("id") messageId: Int): Response<SimpleResponse>

    /**
     * Same inbox id as deleteInbox, posted to the block action.
     */
    @POST("api/inbox/{id}/block")
    suspend fun blockInboxSender(@Path("id") messageId: Int): Response<SimpleResponse>
}
