/*
 * Compose tests under Robolectric for one monitor's settings screen. They cover saving the
 * profile, the accept-all switch, reset and delete, adding Wi-Fi networks by hand or from a scan,
 * and unblocking a sender. Each UI step is checked against the server's api/monitor/$kitchen
 * answer through detail(). Where the app saves in the background, waitUntil polls that answer.
 * Seeding leaves kitchen accepting everyone, with olga already blocked on it.
 */
package ru.cydenix.monitor

import android.Manifest
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Monitor settings, its Wi-Fi networks and blocked senders. */
@RunWith(RobolectricTestRunner::class)
class MonitorDetailTest {
    private var kitchen = 0

    @get:Rule(order = 0)
    val state = AppState {
        // acceptAll starts true, so olga's message can reach kitchen and the switch test can turn
        // it off.
        kitchen = me.createMonitor("Kitchen", acceptAll = true).id
        val message = Account.register("olga").send("Спам", kitchen)
        // Blocking from the inbox gives kitchen the single block that unblocksSender removes.
        me.post("api/inbox/$message/block")
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun detail() = state.me.get("api/monitor/$kitchen")

    /**
     * Gives the SSIDs in the order the server lists them, which the assertions compare exactly.
     */
    private fun wifiNames() = detail()["wifi"]!!.jsonArray.map { it.jsonObject["ssid"]!!.jsonPrimitive.content }

    private fun openKitchen() {
        compose.waitForText("Мониторы")
        compose.onNodeWithText("Мониторы").performClick()
        compose.waitForText("Kitchen")
        compose.onNodeWithText("Kitchen").performClick()
        // The activation code label marks that the settings screen has opened.
        compose.waitForText("Код активации")
    }

    @Test
    fun savesProfileSwitchesAcceptAllResetsAndDeletes() {
        openKitchen()
        compose.onNodeWithText("Название").performTextReplacement("K")
        compose.onNodeWithText("Сохранить").performClick()
        // "K" has 1 character, under the 2-character minimum, so the save is refused with this
        // message.
        compose.waitForText("Название минимум 2 символа")

        compose.onNodeWithText("Название").performTextReplacement("Kitchen 2")
        compose.onNodeWithText("Город").performTextReplacement("Tver")
        compose.onNodeWithText("Сохранить").performClick()
        // The save runs in the background, so the test polls the server rather than asserting at
        // once.
        compose.waitUntil(10_000) { detail()["monitor"]!!.jsonObject["name"]!!.jsonPrimitive.content == "Kitchen 2" }
        assertEquals("Tver", detail()["monitor"]!!.jsonObject["city"]!!.jsonPrimitive.content)

        compose.waitUntilEnabled("Сохранить")
        // onNode needs exactly one toggleable node, the accept-all switch; clicking it turns
        // accept_all from true to false.
        compose.onNode(isToggleable()).performClick()
        compose.waitForText("принимает только ваши")
        assertEquals(false, detail()["monitor"]!!.jsonObject["accept_all"]!!.jsonPrimitive.boolean)

        compose.scrollTo("Сбросить").performClick()
        // reset_requested_at goes from JSON null to a timestamp once the reset request is stored.
        compose.waitUntil(10_000) { detail()["monitor"]!!.jsonObject["reset_requested_at"] != JsonNull }
        compose.scrollTo("Удалить монитор")
        compose.waitUntilEnabled("Удалить монитор")
        compose.onNodeWithText("Удалить монитор").performClick()
        // Deleting returns to the monitors list, which is then empty.
        compose.waitForText("Добавить монитор")
        compose.waitUntilGone("Kitchen")
        assertTrue(state.me.get("api/monitors")["monitors"]!!.jsonArray.isEmpty())
    }

    @Test
    fun addsNetworkByHandAndDeletesIt() {
        openKitchen()
        compose.onNodeWithText("＋ Добавить сеть").performClick()
        compose.waitForText("Ввести вручную")
        compose.onNodeWithText("Ввести вручную").performClick()
        compose.onNodeWithText("Имя сети (SSID)").performTextInput("Office")
        compose.onNodeWithText("Пароль").performTextInput("office-pass")
        compose.onNodeWithText("Добавить сеть").performClick()
        compose.waitForText("Сеть «Office» добавлена")
        assertEquals(listOf("Office"), wifiNames())

        // An empty SSID right after a successful add shows its own message, not the old note.
        compose.onNodeWithText("＋ Добавить сеть").performClick()
        compose.waitForText("Ввести вручную")
        compose.onNodeWithText("Ввести вручную").performClick()
        compose.onNodeWithText("Добавить сеть").performClick()
        compose.waitForText("Выберите сеть или введите её имя (SSID)")

        // The single network has one Удалить button; after it is pressed, the empty-list text
        // shows.
        compose.scrollTo("Удалить").performClick()
        compose.waitForText("Сетей нет.")
        assertTrue(wifiNames().isEmpty())
    }

    @Test
    fun addsNetworksPickedFromScan() {
        // Both location permissions are granted and location is switched on, so the sheet can show
        // scan results.
        shadowOf(state.app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(state.app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        openKitchen()
        compose.onNodeWithText("＋ Добавить сеть").performClick()
        compose.waitForText("WiFi-сети вокруг")
        // The results are set after the sheet opens, and the list then picks them up.
        shadowOf(state.app.getSystemService(WifiManager::class.java)).setScanResults(
            listOf(network("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50), network("CafeFree", "[ESS]", -80)),
        )
        // HomeNet's WPA2 capabilities earn the lock mark; CafeFree's plain [ESS] does not.
        compose.waitForText("HomeNet 🔒")
        compose.onNodeWithText("HomeNet", substring = true).performClick()
        // The secured network asks for its password before it is added.
        compose.onNodeWithText("Пароль сети").performTextInput("home-pass")
        compose.onNodeWithText("Добавить").performClick()
        compose.waitForText("Сеть «HomeNet» добавлена")

        compose.onNodeWithText("＋ Добавить сеть").performClick()
        // On reopening, HomeNet is marked as already added.
        compose.waitForText("✅ добавлена")
        compose.onNodeWithText("CafeFree", substring = true).performClick()
        // CafeFree is open, so tapping it adds it at once with no password step.
        compose.waitForText("Сеть «CafeFree» добавлена")
        // Networks come back in the order they were added.
        assertEquals(listOf("HomeNet", "CafeFree"), wifiNames())
    }

    @Test
    fun unblocksSender() {
        openKitchen()
        compose.scrollTo("olga")
        compose.scrollTo("Разблокировать").performClick()
        compose.waitForText("Никто не заблокирован.")
        assertTrue(detail()["blocks"]!!.jsonArray.isEmpty())
    }

    /**
     * Builds a scan entry from an SSID, a capabilities string and a signal level in dBm. SSID is a
     * deprecated field, hence the suppression.
     */
    private fun network(ssid: String, capabilities: String, level: Int) = ScanResult().apply {
        @Suppress("DEPRECATION")
        SSID = ssid
        this.capabilities = capabilities
        this.level = level
        timestamp = 1
    }
}
