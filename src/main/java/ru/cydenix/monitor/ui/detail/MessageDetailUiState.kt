/*
 * Holds one immutable snapshot of the message detail screen, covering the loaded card, its
 * comments and recipients, the comment draft and the progress flags.
 */
package ru.cydenix.monitor.ui.detail

import ru.cydenix.monitor.data.remote.dto.CommentDto
import ru.cydenix.monitor.data.remote.dto.FeedCardDto
import ru.cydenix.monitor.data.remote.dto.RecipientDto

/**
 * The defaults describe the first frame, which is loading with nothing fetched yet.
 */
data class MessageDetailUiState(
    val loading: Boolean = true,
    val message: FeedCardDto? = null,
    val comments: List<CommentDto> = emptyList(),
    val commentsMaxLength: Int = 240,
    val recipients: List<RecipientDto> = emptyList(),
    val commentText: String = "",
    val sendingComment: Boolean = false,
    val actionInProgress: Boolean = false,
    val deleted: Boolean = false,
    val error: String? = null,
)
