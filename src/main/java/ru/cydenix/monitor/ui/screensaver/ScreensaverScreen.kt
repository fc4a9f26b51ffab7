package ru.cydenix.monitor.ui.screensaver

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.delay
import ru.cydenix.monitor.CydenixApp
import ru.cydenix.monitor.data.remote.dto.FeedCardDto
import ru.cydenix.monitor.data.remote.dto.FeedGroupDto
import ru.cydenix.monitor.di.rememberAppContainer
import ru.cydenix.monitor.ui.common.ErrorBox
import ru.cydenix.monitor.ui.common.LoadingBox
import ru.cydenix.monitor.ui.common.MarkVisibleSeen
import ru.cydenix.monitor.ui.common.MessageImage
import ru.cydenix.monitor.ui.common.UnreadDot
import ru.cydenix.monitor.ui.common.feedSeenIds
import ru.cydenix.monitor.ui.theme.starYellow
import ru.cydenix.monitor.ui.theme.unreadRed
import ru.cydenix.monitor.ui.util.formatDateTime

@Composable
fun ScreensaverScreen(
    onOpenMessage: (Int, List<Int>) -> Unit,
    viewModel: ScreensaverViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CydenixApp
                ScreensaverViewModel(app.container.messagesRepository)
            }
        }
    ),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val error = state.error
    val container = rememberAppContainer()
    val seenIds by container.seenMessages.markedIds.collectAsStateWithLifecycle()
    val messageIds = state.groups.flatMap { group -> group.cards.map { it.id } }
    val allCards = state.groups.flatMap { it.cards }
    val listState = rememberLazyListState()
    MarkVisibleSeen(listState, feedSeenIds(allCards), container.seenMessages)

    // Initial load, then refresh the live data every 20 seconds.
    LaunchedEffect(Unit) {
        viewModel.load()
        while (true) {
            delay(20_000)
            viewModel.refreshLive()
        }
    }

    val navUnread by container.navUnread.state.collectAsStateWithLifecycle()
    LaunchedEffect(navUnread.comments) {
        if (navUnread.comments > 0) viewModel.refreshLive()
    }

    when {
        state.loading && state.groups.isEmpty() -> LoadingBox()
        error != null && state.groups.isEmpty() -> ErrorBox(error, viewModel::load)
        state.groups.isEmpty() -> Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Заставок пока нет.\n\nОткройте историю сообщений и нажмите ⭐ на карточке, чтобы добавить её сюда.",
                modifier = Modifier.padding(24.dp),
                textAlign = TextAlign.Center,
            )
        }
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(key = "total") {
                Text(
                    "Всего: ${state.groups.sumOf { it.cards.size }}",
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            state.groups.forEach { group ->
                item(key = "group-${group.key}") { ScreensaverGroupHeader(group) }
                items(group.cards, key = { it.id }) { card ->
                    ScreensaverCard(
                        card = card,
                        hideUnread = card.id in seenIds,
                        onClick = { onOpenMessage(card.id, messageIds) },
                    )
                }
            }
        }
    }
}

@Composable
internal fun ScreensaverGroupHeader(group: FeedGroupDto) {
    Text(
        text = group.label ?: group.key,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
    )
}

@Composable
private fun ScreensaverCard(
    card: FeedCardDto,
    hideUnread: Boolean,
    onClick: () -> Unit,
) {
    val unread = (card.isUnread || card.unreadCommentsCount > 0) && !hideUnread
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (unread) Modifier.border(2.dp, unreadRed, RoundedCornerShape(12.dp)) else Modifier)
            .clickable(onClick = onClick),
    ) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            when {
                card.hasImage -> MessageImage(card.imageUrl)
                !card.text.isNullOrBlank() -> Text(
                    text = card.text ?: "",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (card.isOwn) "Вы" else (card.senderName ?: "—"),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = card.createdAt.formatDateTime(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("★", style = MaterialTheme.typography.labelSmall, color = starYellow)
                if (card.recipientsCount > 0) {
                    Text("📺 ${card.recipientsCount}", style = MaterialTheme.typography.labelSmall)
                }
                if (card.commentsCount > 0 || card.unreadCommentsCount > 0) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (card.commentsCount > 0) {
                            Text("💬 ${card.commentsCount}", style = MaterialTheme.typography.labelSmall)
                        }
                        if (card.unreadCommentsCount > 0 && !hideUnread) {
                            UnreadDot()
                        }
                    }
                }
            }
        }
    }
}
