package ru.cydenix.monitor.ui.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import ru.cydenix.monitor.data.remote.dto.FeedCardDto
import ru.cydenix.monitor.data.remote.dto.InboxCardDto
import ru.cydenix.monitor.data.repository.InboxSeen
import ru.cydenix.monitor.data.repository.SeenMessages

/** Доля карточки, которая должна быть на экране, чтобы считать её «просмотренной». */
private const val SEEN_AREA = 0.9

/**
 * Ключи пунктов, которые реально показаны на экране: целиком помещаются в видимую
 * часть списка **или** занимают ≥ [SEEN_AREA] высоты viewport'а (для карточек выше
 * экрана). Это мягче, чем требовать полную видимость всей карты — иначе очень длинные
 * карточки, не уместившиеся в окно, никогда не считались бы просмотренными.
 *
 * Возвращает сами ключи элементов.
 */
fun seenKeys(listState: LazyListState): Set<Any> {
    val info = listState.layoutInfo
    val vpStart = info.viewportStartOffset
    val vpEnd = info.viewportEndOffset
    val vpHeight = vpEnd - vpStart
    // Before the first layout the viewport can have zero height, so nothing counts as seen.
    if (vpHeight <= 0) return emptySet()
    return info.visibleItemsInfo
        .filter { item ->
            val itemEnd = item.offset + item.size
            // Short items never reach 90% of the viewport height, so this check is what lets them
            // count.
            val fullyVisible = item.offset >= vpStart && itemEnd <= vpEnd
            // Overlap of the item with the viewport in pixels. Example: viewport 0..1000 and an
            // item at offset -200 with size 1500 give 1000 - 0 = 1000 px, which is at least 900,
            // so a card taller than the screen still counts.
            val visiblePx = minOf(itemEnd, vpEnd) - maxOf(item.offset, vpStart)
            fullyVisible || visiblePx >= vpHeight * SEEN_AREA
        }
        .map { it.key }
        .toSet()
}

/**
 * Считает карточки просмотренными, когда они реально показаны на экране.
 *
 * Правило «прочитал = увидел 3 секунды»:
 *  - [autoSeenIds] — пункты, которые после 3+ секунд видимости помечаются прочитанными
 *    через [seenMessages]`.markRead`.
 *  - [incomingIds] — пункты, которые после 3+ секунд видимости передаются в
 *    [inboxSeen]`.markSeen` (если [inboxSeen] задан).
 *
 * Технически: видимые ключи считаются через `derivedStateOf { seenKeys(listState) }`, а на
 * каждый видимый отслеживаемый id ставится LaunchedEffect; он перезапускается при появлении/
 * уходе пункта, а `delay` отменяется, как только пункт исчезает из видимости.
 *
 * Параллельно следим за lifecycle: таймер стартует, только когда экран в состоянии `RESUMED`,
 * чтобы экран, оставшийся в композиции за другим экраном, не помечал пункты.
 */
@Composable
fun MarkVisibleSeen(
    listState: LazyListState,
    autoSeenIds: Set<Int>,
    seenMessages: SeenMessages,
    incomingIds: Set<Int> = emptySet(),
    inboxSeen: InboxSeen? = null,
) {
    val visible by remember(listState) {
        // Only Int keys are kept, so items keyed by anything else are never tracked.
        derivedStateOf { seenKeys(listState).mapNotNull { it as? Int } }
    }

    // Виден ли сейчас этот экран. Стартуем с текущего состояния lifecycle.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val isResumed = remember(lifecycle) {
        // Starts from the current lifecycle state, so a screen that is already resumed does not
        // wait for an ON_RESUME event.
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> isResumed.value = true
                Lifecycle.Event.ON_PAUSE -> isResumed.value = false
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Watch only ids visible on the current screen; skip the rest of the list entirely.
    val watchedIds = remember(autoSeenIds, incomingIds) { autoSeenIds + incomingIds }

    // key(id) ties each timer to its id, so scrolling or reordering does not restart or hand over
    // a running delay.
    visible.filter { it in watchedIds }.forEach { id ->
        key(id) {
            val isAutoSeen = id in autoSeenIds
            val isIncoming = id in incomingIds
            // On-screen (active) + visible ≥ 3 s ⇒ mark. `delay` cancelled
            // the moment the item leaves the viewport OR the screen loses active
            // state (back). Triggered directly by (id, isResumed, isAutoSeen, isIncoming).
            LaunchedEffect(id, isResumed.value, isAutoSeen, isIncoming) {
                // isResumed is an effect key, so this effect restarts when the screen resumes and
                // cancels a pending delay on pause.
                if (!isResumed.value) return@LaunchedEffect
                delay(3000)
                // An id found in both sets gets both calls.
                if (isAutoSeen) seenMessages.markRead(id)
                // markSeen вызывается только после полных 3 s видимости на экране.
                if (isIncoming) {
                    // With a null inboxSeen, incoming ids are still timed but nothing is recorded.
                    inboxSeen?.markSeen(id)
                }
            }
        }
    }
}

/**
 * id карточек Ленты для отметки при видимости ≥ [SEEN_AREA]:
 * непрочитанные **и** без непрочитанных комментариев.
 */
fun feedSeenIds(cards: List<FeedCardDto>): Set<Int> =
    cards.filter { it.isUnread && it.unreadCommentsCount == 0 }.map { it.id }.toSet()

/**
 * id входящих для отметки при видимости ≥ [SEEN_AREA]:
 * непрочитанные **и** без непрочитанных комментариев.
 */
fun inboxSeenIds(cards: List<InboxCardDto>): Set<Int> =
    cards.filter { it.isUnread && it.unreadCommentsCount == 0 }.map { it.id }.toSet()
