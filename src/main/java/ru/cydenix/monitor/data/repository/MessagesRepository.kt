/*
 * Gives the UI one suspend method per server action, each running an ApiService call through
 * safeApiCall and returning an AppResult. Most methods pass that result on as is. A few reshape a
 * Success before returning it: the feed loaders run the body through dedupedCards(), loadDetail
 * unwraps the single message, and sendMessage first builds its multipart body. An Error from the
 * call is always returned unchanged.
 */
package ru.cydenix.monitor.data.repository

import okhttp3.MultipartBody

import ru.cydenix.monitor.data.AppResult
import ru.cydenix.monitor.data.remote.ApiService
import ru.cydenix.monitor.data.remote.dto.AddCommentResponse
import ru.cydenix.monitor.data.remote.dto.CabinetResponse
import ru.cydenix.monitor.data.remote.dto.CommentsResponse
import ru.cydenix.monitor.data.remote.dto.ComposeMonitorsResponse
import ru.cydenix.monitor.data.remote.dto.FeedCardDto
import ru.cydenix.monitor.data.remote.dto.FeedResponse
import ru.cydenix.monitor.data.remote.dto.NavUnreadResponse
import ru.cydenix.monitor.data.remote.dto.RecipientsResponse
import ru.cydenix.monitor.data.remote.dto.ScreensaverResponse
import ru.cydenix.monitor.data.remote.dto.SendResponse
import ru.cydenix.monitor.data.remote.dto.SimpleResponse

class MessagesRepository(private val api: ApiService) {

    /**
     * Only a Success body goes through dedupedCards(). The Error branch returns the same result
     * object, which is still typed as AppResult<CabinetResponse>.
     */
    suspend fun loadCabinet(): AppResult<CabinetResponse> =
        when (val result = safeApiCall { api.cabinet() }) {
            is AppResult.Success -> AppResult.Success(result.data.dedupedCards())
            is AppResult.Error -> result
        }

    suspend fun deleteInbox(messageId: Int): AppResult<SimpleResponse> = safeApiCall {
        api.deleteInbox(messageId)
    }

    suspend fun blockInboxSender(messageId: Int): AppResult<SimpleResponse> = safeApiCall {
        api.blockInboxSender(messageId)
    }

    /**
     * Works like loadCabinet, but for the screensaver feed.
     */
    suspend fun loadScreensaver(): AppResult<FeedResponse> =
        when (val result = safeApiCall { api.screensaver() }) {
            is AppResult.Success -> AppResult.Success(result.data.dedupedCards())
            is AppResult.Error -> result
        }

    suspend fun loadDetail(messageId: Int): AppResult<FeedCardDto> =
        when (val result = safeApiCall { api.messageDetail(messageId) }) {
            is AppResult.Success -> {
                // A successful call can still carry a null message. That case becomes an
                // AppResult.Error with a fixed text, so callers only get Success when a card is
                // present.
                val message = result.data.message
                if (message != null) AppResult.Success(message)
                else AppResult.Error("Сообщение не найдено")
            }
            is AppResult.Error -> result
        }

    suspend fun loadComments(messageId: Int): AppResult<CommentsResponse> = safeApiCall {
        api.comments(messageId)
    }

    suspend fun addComment(messageId: Int, text: String): AppResult<AddCommentResponse> = safeApiCall {
        api.addComment(messageId, text)
    }

    suspend fun deleteComment(messageId: Int, commentId: Int): AppResult<SimpleResponse> = safeApiCall {
        api.deleteComment(messageId, commentId)
    }

    suspend fun markCommentsRead(messageId: Int): AppResult<SimpleResponse> = safeApiCall {
        api.markCommentsRead(messageId)
    }

    /**
     * A null sinceInboxId is handed straight to navUnread. How that differs from a given id
     * depends on ApiService.
     */
    suspend fun loadNavUnread(sinceInboxId: Int? = null): AppResult<NavUnreadResponse> = safeApiCall {
        api.navUnread(sinceInboxId)
    }

    suspend fun loadRecipients(messageId: Int): AppResult<RecipientsResponse> = safeApiCall {
        api.recipients(messageId)
    }

    suspend fun loadComposeMonitors(): AppResult<ComposeMonitorsResponse> = safeApiCall {
        api.composeMonitors()
    }

    /**
     * inScreensaver is the card's current state, so the flag picks the opposite action. true calls
     * fromScreensaver to take the card out, and false calls toScreensaver to put it in.
     */
    suspend fun setScreensaver(messageId: Int, inScreensaver: Boolean): AppResult<ScreensaverResponse> = safeApiCall {
        if (inScreensaver) api.fromScreensaver(messageId) else api.toScreensaver(messageId)
    }

    suspend fun deleteMessage(messageId: Int): AppResult<SimpleResponse> = safeApiCall {
        api.deleteMessage(messageId)
    }

    suspend fun sendMessage(
        text: String,
        image: MultipartBody.Part?,
        mode: String,
        monitorIds: List<Int>
    ): AppResult<SendResponse> {
        // Parts are added in a fixed order: text, mode, the monitor ids, then the optional image.
        // All of them go to sendMessage as one list.
        val parts = buildList {
            add(MultipartBody.Part.createFormData("text", text))
            add(MultipartBody.Part.createFormData("mode", mode))
            // Each id gets its own "monitors[]" field. For example, [3, 7] adds two parts with the
            // values "3" and "7", and an empty list adds none.
            monitorIds.forEach { id ->
                add(MultipartBody.Part.createFormData("monitors[]", id.toString()))
            }
            // A null image adds no part, so a text-only message is sent with just the form fields.
            image?.let { add(it) }
        }
        return safeApiCall { api.sendMessage(parts) }
    }
}
