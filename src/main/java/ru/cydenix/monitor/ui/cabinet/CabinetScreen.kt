/*
 * Shows the cabinet as two tabs over one CabinetViewModel: sent history, grouped and drawn like
 * the feed, and inbox cards with block and delete actions. The screen loads once and then
 * refreshes live data every 15 seconds for as long as it is shown. Read marks come from the app
 * container: ids marked this run in SeenMessages and the stored inbox watermark both hide the
 * unread mark, and MarkVisibleSeen is set up differently per tab. A click hands the opened id and
 * the current tab's ids to the caller.
 */
package ru.cydenix.monitor.ui.cabinet

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.delay
import ru.cydenix.monitor.CydenixApp
import ru.cydenix.monitor.data.remote.dto.InboxCardDto
import ru.cydenix.monitor.di.rememberAppContainer
import ru.cydenix.monitor.ui.common.ActionNote
import ru.cydenix.monitor.ui.common.ErrorBox
import ru.cydenix.monitor.ui.common.LoadingBox
import ru.cydenix.monitor.ui.common.MarkVisibleSeen
import ru.cydenix.monitor.ui.common.MessageImage
import ru.cydenix.monitor.ui.common.UnreadDot
import ru.cydenix.monitor.ui.common.feedSeenIds
import ru.cydenix.monitor.ui.common.inboxSeenIds
import ru.cydenix.monitor.ui.feed.feedGroups
import ru.cydenix.monitor.ui.theme.unreadRed
import ru.cydenix.monitor.ui.util.formatDateTime

/** Кабинет: история отправленного и входящие на мои мониторы. */
@Composable
fun CabinetScreen(
    onMessageClick: (Int, List<Int>) -> Unit,
    viewModel: CabinetViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // The factory takes the Application from creation extras; the cast fails unless it
                // is CydenixApp.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CydenixApp
                CabinetViewModel(app.container.messagesRepository)
            }
        }
    ),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val error = state.error
    val container = rememberAppContainer()
    val seenIds by container.seenMessages.markedIds.collectAsStateWithLifecycle()
    // Starts at 0 until the store emits, so the watermark hides no positive inbox id in the
    // meantime.
    val inboxSeenId by container.tokenStore.inboxSeenIdFlow.collectAsStateWithLifecycle(0)
    val historyCards = state.groups.flatMap { it.cards }
    val listState = rememberLazyListState()
    // History passes feedSeenIds of its cards as autoSeenIds; inbox passes none there and hands
    // its ids from inboxSeenIds to InboxSeen instead.
    if (state.historyTab) {
        MarkVisibleSeen(listState, feedSeenIds(historyCards), container.seenMessages)
    } else {
        MarkVisibleSeen(
            listState,
            autoSeenIds = emptySet(),
            seenMessages = container.seenMessages,
            incomingIds = inboxSeenIds(state.inbox),
            inboxSeen = container.inboxSeen,
        )
    }

    // Initial load, then refresh the live data every 15 seconds.
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect starts once and its endless loop ends only when the screen
        // leaves composition and the coroutine is cancelled.
        viewModel.load()
        while (true) {
            delay(15_000)
            viewModel.refreshLive()
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Tab index 0 is history and 1 is inbox, driven only by historyTab.
        TabRow(selectedTabIndex = if (state.historyTab) 0 else 1) {
            Tab(selected = state.historyTab, onClick = { viewModel.selectTab(true) },
                text = { Text("История (${state.total})") })
            Tab(selected = !state.historyTab, onClick = { viewModel.selectTab(false) },
                text = { Text("Входящие (${state.inboxTotal})") })
        }
        when {
            // The full-screen loader or error appears only while both tabs are empty; once either
            // has data, an error shows as the inline note above the list instead.
            state.loading && state.groups.isEmpty() && state.inbox.isEmpty() -> LoadingBox()
            error != null && state.groups.isEmpty() && state.inbox.isEmpty() -> ErrorBox(error, viewModel::load)
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The note shows while info or error is set; clearMessage dismisses it.
                if (state.info != null || error != null) {
                    item(key = "note") { ActionNote(state.info, error, viewModel::clearMessage) }
                }
                if (state.historyTab) {
                    if (state.groups.isEmpty()) item(key = "empty") { Text("Вы ещё ничего не отправляли.") }
                    // Ids in display order go with each click, so the caller gets the whole tab's
                    // order, not just the opened id.
                    val ids = historyCards.map { it.id }
                    feedGroups(state.groups, seenIds) { onMessageClick(it, ids) }
                } else {
                    if (state.inbox.isEmpty()) item(key = "empty") { Text("Входящих нет.") }
                    val ids = state.inbox.map { it.id }
                    // Unread is hidden if the id was marked this run or is at or below the stored
                    // inbox watermark, e.g. watermark 40 hides card 40 but not card 41; block and
                    // delete are disabled while an action is in progress.
                    items(state.inbox, key = { it.id }) { card ->
                        InboxCard(
                            card = card,
                            hideUnread = card.id in seenIds || card.id <= inboxSeenId,
                            enabled = !state.actionInProgress,
                            onClick = { onMessageClick(card.id, ids) },
                            onDelete = { viewModel.deleteInbox(card.id) },
                            onBlock = { viewModel.blockSender(card.id) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one inbox card; the whole card opens the message, while the block and delete buttons only
 * fire their own callbacks.
 */
@Composable
private fun InboxCard(
    card: InboxCardDto,
    hideUnread: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onBlock: () -> Unit,
) {
    // Unread if the message or any comment is unread, e.g. isUnread false with 2 unread comments
    // still counts, but hideUnread true always wins.
    val unread = (card.isUnread || card.unreadCommentsCount > 0) && !hideUnread
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (unread) Modifier.border(2.dp, unreadRed, RoundedCornerShape(12.dp)) else Modifier)
            .clickable(onClick = onClick),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // An image takes precedence, so a card with both shows only the image; no image and
            // blank text shows neither.
            when {
                card.hasImage -> MessageImage(card.imageUrl)
                !card.text.isNullOrBlank() -> Text(card.text, style = MaterialTheme.typography.bodyLarge)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A dash replaces a missing sender name; the monitor part appears only when
                // monitorName is present.
                Text(card.senderName ?: "—", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium)
                card.monitorName?.let {
                    Text(" → 📺 $it", style = MaterialTheme.typography.labelSmall)
                }
                // The spacer pushes the dot and time to the right edge.
                Spacer(Modifier.weight(1f))
                if (unread) UnreadDot()
                Text(
                    card.createdAt.formatDateTime(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The comment count shows only when above zero; the spacer keeps the buttons at
                // the right.
                if (card.commentsCount > 0) Text("💬 ${card.commentsCount}", style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onBlock, enabled = enabled) { Text("🚫 Заблокировать") }
                TextButton(onClick = onDelete, enabled = enabled) { Text("🗑 Удалить") }
            }
        }
    }
}
