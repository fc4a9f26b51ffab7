package ru.cydenix.monitor.ui.navigation

object Routes {
    const val FEED = "feed"
    const val COMPOSE = "compose"
    const val MONITORS = "monitors"
    const val ADD_MONITOR = "monitors/add"
    const val CABINET = "cabinet"
    const val SCREENSAVER = "screensaver"
    const val MONITOR_DETAIL = "monitor/{monitorId}"
    const val MESSAGE_DETAIL = "message/{messageId}?ids={ids}"

    const val ARG_MONITOR_ID = "monitorId"
    const val ARG_MESSAGE_ID = "messageId"
    const val ARG_MESSAGE_IDS = "ids"

    fun monitorDetail(monitorId: Int): String = "monitor/$monitorId"
    /**
     * Ids are joined with commas, so (5, [3, 5, 7]) gives "message/5?ids=3,5,7"; an empty list
     * leaves ids= blank.
     */
    fun messageDetail(messageId: Int, ids: List<Int> = emptyList()): String =
        "message/$messageId?ids=${ids.joinToString(",")}"
}
