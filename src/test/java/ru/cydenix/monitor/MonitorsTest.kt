/*
 * Compose tests under Robolectric for the monitors list: own and favourite monitors, removing a
 * favourite, creating a monitor, and adding monitors by UID and then from the available list.
 * Seeding gives me Kitchen and gives olga three accept-all monitors. One of olga's monitors, Hall,
 * is already my favourite with the label Бабушка. After each UI change, monitorNames() reads the
 * server's list to check it.
 */
package ru.cydenix.monitor

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The monitors list and adding monitors. */
@RunWith(RobolectricTestRunner::class)
class MonitorsTest {
    /**
     * Set during seeding from olga's Garage monitor, then typed into the UID field.
     */
    private lateinit var garageUid: String

    @get:Rule(order = 0)
    val state = AppState {
        me.createMonitor("Kitchen")
        val olga = Account.register("olga")
        val hallUid = olga.createMonitor("Olga Hall", acceptAll = true)["monitor_uid"]!!.jsonPrimitive.content
        garageUid = olga.createMonitor("Olga Garage", acceptAll = true)["monitor_uid"]!!.jsonPrimitive.content
        // Attic stays out of my list, so it is the one monitor the available list offers to add.
        olga.createMonitor("Olga Attic", acceptAll = true)
        me.post("api/favorites/add", "monitor_uid" to hallUid, "label" to "Бабушка")
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun openMonitors() {
        compose.waitForText("Мониторы")
        compose.onNodeWithText("Мониторы").performClick()
    }

    /**
     * Gives one label per listed monitor; own monitors have no label and give null.
     */
    private fun monitorNames() = state.me.get("api/monitors")["monitors"]!!.jsonArray
        .map { it.jsonObject["label"]?.jsonPrimitive?.contentOrNull }

    @Test
    fun listShowsOwnAndFavouriteAndRemovesFavourite() {
        openMonitors()
        compose.waitForText("Бабушка")
        compose.onNodeWithText("Kitchen").assertExists()
        compose.onNodeWithText("⭐ избранный").assertExists()
        compose.onNodeWithText("Убрать из избранного").performClick()
        compose.waitUntilGone("Бабушка")
        // Only Kitchen remains once the favourite is removed.
        assertEquals(1, monitorNames().size)
    }

    @Test
    fun createdMonitorOpensItsSettings() {
        openMonitors()
        compose.waitForText("Добавить монитор")
        compose.onNodeWithText("＋ Добавить монитор").performClick()
        compose.waitForText("Создать монитор")
        compose.onNodeWithText("Название монитора").performTextInput("G")
        compose.onNodeWithText("Создать монитор").performClick()
        compose.waitForText("Название минимум 2 символа")

        // performTextInput appends, so "G" plus "arage" gives "Garage", which passes the
        // 2-character minimum.
        compose.onNodeWithText("Название монитора").performTextInput("arage")
        compose.onNodeWithText("Создать монитор").performClick()
        compose.waitForText("Код активации")
        // A newly created monitor opens straight into its settings with the name already filled
        // in.
        compose.onNodeWithText("Название").assert(hasText("Garage"))
    }

    @Test
    fun addingByUidSendsUidAndLabelAndOthersAreAddable() {
        openMonitors()
        compose.waitForText("Добавить монитор")
        compose.onNodeWithText("＋ Добавить монитор").performClick()
        compose.waitForText("Добавить по UID")
        compose.onNodeWithText("Добавить по UID").performClick()
        compose.waitForText("Введите Monitor UID")

        compose.onNodeWithText("Monitor UID").performTextInput(garageUid)
        compose.onNodeWithText("Подпись (необязательно)").performTextInput("Дача")
        compose.onNodeWithText("Добавить по UID").performClick()
        compose.waitForText("добавлен в избранное")
        // Own Kitchen comes first with a null label, then the favourites in the order they were
        // added.
        assertEquals(listOf(null, "Бабушка", "Дача"), monitorNames())

        // The available list: own marked, favourites removable, the other addable.
        compose.scrollTo("ваш монитор")
        compose.scrollTo("Добавить").performClick()
        // Adding Attic makes four listed monitors: Kitchen and three favourites.
        compose.waitUntil(10_000) { monitorNames().size == 4 }
        compose.scrollTo("Убрать")
        compose.waitUntilEnabled("Убрать")
        compose.onAllNodesWithText("Убрать")[0].performClick()
        // Removing the first favourite shown brings the count back to three.
        compose.waitUntil(10_000) { monitorNames().size == 3 }
        compose.scrollTo("Готово").performClick()
        compose.waitForText("Olga Attic")
    }
}
