/*
 * Shows one message as a detail card with recipients, comments and a comment form, inside a
 * horizontal pager that can page through a list of message ids. Each page gets its own
 * MessageDetailViewModel, keyed by id, and collects its state. Only the page the pager is on polls
 * refreshLive every 5 seconds and can mark the message read. A message counts as read after its
 * watched target (an unread comment, or else the card) has been on screen for 3 seconds. Read ids
 * come from container.seenMessages.markedIds. Once an id is in that set, unread highlights are
 * hidden on the card and on its comments.
 */
package ru.cydenix.monitor.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import ru.cydenix.monitor.CydenixApp
import ru.cydenix.monitor.data.remote.dto.CommentDto
import ru.cydenix.monitor.data.remote.dto.FeedCardDto
import ru.cydenix.monitor.data.remote.dto.RecipientDto
import ru.cydenix.monitor.di.rememberAppContainer
import ru.cydenix.monitor.ui.common.ErrorBox
import ru.cydenix.monitor.ui.common.LoadingBox
import ru.cydenix.monitor.ui.common.MessageImage
import ru.cydenix.monitor.ui.common.UnreadDot
import ru.cydenix.monitor.ui.common.seenKeys
import ru.cydenix.monitor.ui.theme.greenOnline
import ru.cydenix.monitor.ui.theme.redOffline
import ru.cydenix.monitor.ui.theme.starYellow
import ru.cydenix.monitor.ui.theme.unreadRed
import ru.cydenix.monitor.ui.util.absoluteUrl
import ru.cydenix.monitor.ui.util.formatDateTime

/**
 * LazyColumn key of the message card item; watchedTarget looks for this same key in seenKeys when
 * there are no unread comments, so the item key and that check must stay equal.
 */
private const val CARD_KEY = "card"

// Затемнение фона под карточкой.
private const val SCRIM_ALPHA = 0.55f

// Отступ между секциями.
private val SECTION_GAP = 12.dp

// Формы плашек комментариев: верхняя, средняя и нижняя.
private val CommentPanelTopShape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
/**
 * Middle comments have square corners so stacked comment cards join into one panel, with only the
 * outer edges rounded by the top and bottom shapes.
 */
private val CommentPanelMiddleShape = RoundedCornerShape(0.dp)
private val CommentPanelBottomShape = RoundedCornerShape(bottomStart = 12.dp, bottomEnd = 12.dp)


/**
 * Pages are ids only when ids is non-empty and contains messageId; for messageId 7, ids [3, 7, 9]
 * gives three pages starting at page 1, while ids [3, 9] or an empty list gives the single page
 * [7].
 */
@Composable
fun MessageDetailScreen(
    messageId: Int,
    ids: List<Int>,
    onClose: () -> Unit,
    onDeleted: () -> Unit,
) {
    // ids — навигационный список. Если текущего id там нет — одиночный экран.
    val pages = remember(messageId, ids) { if (ids.isNotEmpty() && ids.contains(messageId)) ids else listOf(messageId) }
    // pages always contains messageId by construction, so indexOf finds it; coerceAtLeast(0) only
    // keeps a -1 from reaching the pager.
    val pagerState = rememberPagerState(
        initialPage = pages.indexOf(messageId).coerceAtLeast(0),
        pageCount = { pages.size },
    )
    // Each page compares its index with currentPage, so neighbouring pages the pager keeps
    // composed get active = false and neither poll nor mark the message read.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize(),
        userScrollEnabled = pages.size > 1, // свайп только если есть куда
    ) { page ->
        MessageDetailPage(
            messageId = pages[page],
            active = pagerState.currentPage == page,
            onClose = onClose,
            onDeleted = onDeleted,
        )
    }
}

/** Одна «страница» детальной карточки для конкретного id. */
@Composable
private fun MessageDetailPage(
    messageId: Int,
    active: Boolean,
    onClose: () -> Unit,
    onDeleted: () -> Unit,
    viewModel: MessageDetailViewModel = viewModel(
        key = "message-detail-$messageId",
        factory = viewModelFactory {
            // This initializer runs only when no ViewModel exists yet under the id-based key, so
            // each message id gets its own instance; the application object is cast to CydenixApp
            // to reach the shared messagesRepository.
            initializer {
                MessageDetailViewModel(
                    messageId,
                    (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CydenixApp).container.messagesRepository,
                )
            }
        },
    ),
) {
    // Every change to the ViewModel state recomposes this page; collection follows the lifecycle,
    // so it pauses while the screen is not at least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val container = rememberAppContainer()
    // markedIds is shared app-wide through the container, so marking here also hides unread
    // markers anywhere else that reads the same set.
    val markedIds by container.seenMessages.markedIds.collectAsStateWithLifecycle()
    val alreadyRead = messageId in markedIds

    val listState = rememberLazyListState()
    // Ids of comments flagged unread; empty once the message is already read, which also switches
    // the watched target to the card.
    val unreadCommentIds = if (alreadyRead) emptyList() else state.comments.filter { it.isUnread }.map { it.id }
    // Комменты ещё не загружены, а сообщение снаружи помечено непрочитанным — ждём загрузки
    val commentsPending = !alreadyRead && (state.message?.unreadCommentsCount ?: 0) > 0 && unreadCommentIds.isEmpty()
    // «Увиденным» считаем, когда на экране показан хотя бы один непрочитанный коммент
    // (или их нет и блок — сама карточка). Пока commentsPending=true — не увидено.
    val watchedTarget by remember(listState, unreadCommentIds, commentsPending) {
        // derivedStateOf reads the scroll state through seenKeys, so it re-evaluates as the list
        // scrolls but only triggers recomposition when the Boolean flips; the remember keys
        // rebuild it when the unread list or the pending flag changes.
        derivedStateOf {
            if (commentsPending) {
                false
            } else {
                // seen is matched against comment ids and CARD_KEY, which works because those are
                // exactly the LazyColumn item keys used below.
                val seen = seenKeys(listState)
                if (unreadCommentIds.isNotEmpty()) {
                    unreadCommentIds.any { seen.contains(it) }
                } else {
                    seen.contains(CARD_KEY)
                }
            }
        }
    }
    // False while the message is still null, so inboxSeen is not touched before the message loads.
    val incoming = state.message?.isIncoming == true
    // Через 3 секунды показа сообщение помечается прочитанным.
    LaunchedEffect(active, alreadyRead, watchedTarget, incoming, messageId) {
        // A change in any effect key cancels the pending delay and restarts it. If the target
        // scrolls off screen after 2 seconds, nothing is marked, and the full 3 seconds starts
        // again when it returns.
        if (active && !alreadyRead && watchedTarget) {
            delay(3_000)
            // Adding the id to markedIds turns alreadyRead true, which restarts this effect with
            // the guard now false, so the mark happens once per id.
            container.seenMessages.markRead(messageId)
            // inboxSeen is updated only for incoming messages; outgoing ones go only into
            // seenMessages.
            if (incoming) container.inboxSeen.markSeen(messageId)
        }
    }

    // When the message is deleted, onDeleted fires once while this branch stays composed, and the
    // polling branch below leaves composition, which cancels its loop.
    if (state.deleted) {
        LaunchedEffect(Unit) { onDeleted() }
    } else if (active) {
        // Периодическое обновление — только у активной страницы пейджера.
        LaunchedEffect(messageId) {
            // The loop ends only when this effect leaves composition (the page becomes inactive or
            // the message is deleted) or messageId changes; the first refresh comes 5 seconds
            // after activation, not at once.
            while (true) {
                delay(5_000)
                viewModel.refreshLive()
            }
        }
    }

    // Plain remember, so the zoom flag is per page and resets after the page leaves composition or
    // the configuration changes.
    var imageFullscreen by remember { mutableStateOf(false) }
    val message = state.message
    // The dialog opens only when the flag is set and the loaded message has an image; otherwise
    // the URL is null and nothing is shown, even if the flag is still true.
    val fullscreenUrl = if (imageFullscreen && message != null) message.takeIf { it.hasImage }?.imageUrl else null
    fullscreenUrl?.let { MessageZoomDialog(url = it, onClose = { imageFullscreen = false }) }

    when {
        // The full-screen spinner and error box appear only while no message is held; after the
        // first load, later errors show inline through the error item while the card stays
        // visible.
        state.loading && message == null -> LoadingBox()
        message == null -> ErrorBox(state.error ?: "Сообщение недоступно", onRetry = viewModel::refresh)
        else -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = SCRIM_ALPHA)),
            ) {
                // The 52.dp top padding keeps the first item clear of the close glyph drawn at the
                // top end of the same Box.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 12.dp, top = 52.dp, end = 12.dp, bottom = 12.dp),
                    // Секции идут без зазора.
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                ) {
                    item(key = CARD_KEY) {
                        MessageCard(
                            message = message,
                            recipients = state.recipients,
                            actionInProgress = state.actionInProgress,
                            hideUnread = alreadyRead,
                            onImageClick = { imageFullscreen = true },
                            onToggleScreensaver = viewModel::toggleScreensaver,
                            onDelete = viewModel::deleteMessage,
                        )
                    }

                    // The error item appears only while state.error is non-null and sits between
                    // the card and the comments.
                    state.error?.let { error ->
                        item(key = "error") {
                            Text(
                                text = error,
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.padding(top = SECTION_GAP),
                            )
                        }
                    }

                    val comments = state.comments
                    // Comment ids are used as item keys, the same ids as in unreadCommentIds, so
                    // seenKeys can report them directly; they must be unique within the list for
                    // LazyColumn.
                    itemsIndexed(items = comments, key = { _, comment -> comment.id }) { index, comment ->
                        val shape = when {
                            // Example: with three comments the shapes are top, middle and bottom;
                            // with a single comment index 0 is checked first, so it gets the top
                            // shape.
                            index == 0 -> CommentPanelTopShape
                            index == comments.lastIndex -> CommentPanelBottomShape
                            else -> CommentPanelMiddleShape
                        }
                        CommentRow(
                            comment = comment,
                            hideUnread = alreadyRead,
                            shape = shape,
                            onDelete = { viewModel.deleteComment(comment.id) },
                        )
                    }

                    // The input keeps a fixed key, so its item identity stays stable as comments
                    // are added or removed above it.
                    item(key = "comment-input") {
                        Column(modifier = Modifier.padding(top = SECTION_GAP)) {
                            CommentInput(
                                text = state.commentText,
                                maxLength = state.commentsMaxLength,
                                sending = state.sendingComment,
                                onTextChange = viewModel::onCommentTextChange,
                                onSend = viewModel::addComment,
                            )
                        }
                    }
                }

                // Крестик закрытия в правом верхнем углу.
                Text(
                    text = "✕",
                    modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)
                        .clip(RoundedCornerShape(50)).clickable(onClick = onClose).padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
    }
}

/**
 * Renders the message body, sender, screensaver toggle, recipients and delete action. Every action
 * goes back to the page through callbacks, and actionInProgress disables both the toggle and
 * delete while showing a small spinner.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MessageCard(
    message: FeedCardDto,
    recipients: List<RecipientDto>,
    actionInProgress: Boolean,
    hideUnread: Boolean,
    onImageClick: () -> Unit,
    onToggleScreensaver: () -> Unit,
    onDelete: () -> Unit,
) {
    // Example: isUnread false, unreadCommentsCount 1 and hideUnread false gives a red border; once
    // the id is marked read, hideUnread removes it whatever the counts say.
    val unread = (message.isUnread || message.unreadCommentsCount > 0) && !hideUnread
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (unread) Modifier.border(2.dp, unreadRed, RoundedCornerShape(12.dp)) else Modifier),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An image takes precedence: message text is shown only when there is no image and the
            // text is not blank.
            if (message.hasImage) {
                MessageImage(imageUrl = message.imageUrl, onClick = onImageClick)
            } else if (!message.text.isNullOrBlank()) {
                Text(message.text.orEmpty(), style = MaterialTheme.typography.bodyLarge)
            }

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Own messages show "Вы"; otherwise senderName, or a dash when it is null.
                Text(
                    if (message.isOwn) "Вы" else message.senderName ?: "—",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium,
                )
                if (message.sendToAll) {
                    Text(
                        "🌐 всем",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
                Spacer(Modifier.weight(1f))
                IconButton(
                    onClick = onToggleScreensaver,
                    enabled = !actionInProgress,
                    modifier = Modifier.size(40.dp),
                ) {
                    // The star reflects the current message.inScreensaver, so it changes only
                    // after the ViewModel state carries the updated message.
                    ScreensaverToggleIcon(message)
                }
            }

            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Получатели:",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(6.dp))
                // The detailed recipient list wins; monitorNames is the fallback text, and when
                // both are empty only the label is shown.
                when {
                    recipients.isNotEmpty() -> FlowRow(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Example: three recipients get a comma after the first two and none after
                        // the last, since index 2 equals lastIndex.
                        recipients.forEachIndexed { index, recipient ->
                            RecipientRow(recipient, withComma = index < recipients.lastIndex)
                        }
                    }

                    !message.monitorNames.isNullOrBlank() -> Text(
                        message.monitorNames.orEmpty(),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Deletion starts on a single tap with no confirmation here; it is only blocked
                // while actionInProgress is true.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = !actionInProgress, onClick = onDelete)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("🗑", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.width(6.dp))
                    Text("Удалить", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.error)
                }
            }

            if (actionInProgress) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        }
    }
}

@Composable
private fun RecipientRow(recipient: RecipientDto, withComma: Boolean) {
    // Either delivered or acknowledged turns the dot green; only when both are false is it red.
    val delivered = recipient.delivered || recipient.acknowledged
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "●",
            style = MaterialTheme.typography.labelSmall,
            color = if (delivered) greenOnline else redOffline,
        )
        Spacer(Modifier.width(6.dp))
        Text(recipient.monitorName ?: "Монитор", style = MaterialTheme.typography.labelSmall)
        if (withComma) {
            Text(",", style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.width(6.dp))
        }
    }
}

/**
 * One comment card. Its shape comes from its position in the list, the unread dot is hidden once
 * the message is read, and only own comments get the delete glyph.
 */
@Composable
private fun CommentRow(
    comment: CommentDto,
    hideUnread: Boolean,
    shape: RoundedCornerShape,
    onDelete: () -> Unit,
) {
    // Без тонального overlay.
    val flatCardElevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    Card(modifier = Modifier.fillMaxWidth(), shape = shape, elevation = flatCardElevation) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (comment.isOwn) "Вы" else comment.authorName ?: "—",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.weight(1f))
                // The dot needs both the comment's own unread flag and a message that is not yet
                // marked read.
                if (comment.isUnread && !hideUnread) UnreadDot()
                Text(
                    comment.createdAt.formatDateTime(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 6.dp),
                )
                // Delete is offered only for the user's own comments and calls back with no
                // confirmation.
                if (comment.isOwn) {
                    Text(
                        "✕",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 6.dp)
                            .clip(RoundedCornerShape(6.dp)).clickable(onClick = onDelete)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
            Text(comment.text.orEmpty(), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * usePlatformDefaultWidth = false lets the dialog fill the screen, and a click on the dimmed
 * backdrop closes it the same way as a dismiss request.
 */
@Composable
private fun MessageZoomDialog(url: String, onClose: () -> Unit) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = SCRIM_ALPHA))
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            // ContentScale.Fit keeps the whole image visible within the screen width minus 8.dp on
            // each side.
            AsyncImage(
                model = absoluteUrl(url),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            )
        }
    }
}

/**
 * The counter only reports text.length against maxLength; this composable passes every edit to
 * onTextChange unchanged, so any length limit is applied by the caller.
 */
@Composable
private fun CommentInput(
    text: String,
    maxLength: Int,
    sending: Boolean,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            label = { Text("Комментарий") },
            supportingText = { Text("${text.length} / $maxLength") },
            modifier = Modifier.fillMaxWidth(),
        )
        // Sending is blocked while a send is running or the text is blank; for example, input of
        // only spaces keeps the button disabled.
        Button(onClick = onSend, enabled = !sending && text.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
            // While sending, the spinner replaces the label inside the button, so the button keeps
            // its place in the layout.
            if (sending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                Text("Отправить комментарий")
            }
        }
    }
}

/** Звезда: жёлтая — сообщение в заставке, серая — нет. */
@Composable
private fun ScreensaverToggleIcon(message: FeedCardDto) {
    Text(
        if (message.inScreensaver) "★" else "☆",
        style = MaterialTheme.typography.titleLarge,
        color = if (message.inScreensaver) starYellow else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
