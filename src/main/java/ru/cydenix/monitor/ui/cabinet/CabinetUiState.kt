/*
 * Immutable snapshot of the cabinet screen: feed groups with their total, inbox cards with their
 * total, the selected tab, and flags and messages for loading, running actions, info and errors.
 */
package ru.cydenix.monitor.ui.cabinet

import ru.cydenix.monitor.data.remote.dto.FeedGroupDto
import ru.cydenix.monitor.data.remote.dto.InboxCardDto

data class CabinetUiState(
    val loading: Boolean = true,
    val groups: List<FeedGroupDto> = emptyList(),
    val total: Int = 0,
    val inbox: List<InboxCardDto> = emptyList(),
    val inboxTotal: Int = 0,
    /** true = History tab, false = Inbox. Defaults to History. */
    val historyTab: Boolean = true,
    val actionInProgress: Boolean = false,
    val info: String? = null,
    val error: String? = null,
)
