/*
 * Drops repeated card ids and keeps the first of each. This happens separately within the cabinet
 * inbox and within each cabinet or feed group, so one id can still appear in more than one list.
 */
package ru.cydenix.monitor.data.repository

import ru.cydenix.monitor.data.remote.dto.CabinetResponse
import ru.cydenix.monitor.data.remote.dto.FeedResponse

fun CabinetResponse.dedupedCards(): CabinetResponse = copy(
    inbox = inbox.distinctBy { it.id },
    groups = groups.map { it.copy(cards = it.cards.distinctBy { card -> card.id }) },
)

fun FeedResponse.dedupedCards(): FeedResponse = copy(
    groups = groups.map { it.copy(cards = it.cards.distinctBy { card -> card.id }) },
)
