package ru.cydenix.monitor

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import ru.cydenix.monitor.stub.StubServerRule

/** A user of the stand-in, driven over HTTP to set up what a test needs. */
class Account(val name: String, val token: String) {
    val email = "$name@example.com"

    fun post(path: String, vararg form: Pair<String, String>): JsonObject =
        call(path, FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build())

    fun get(path: String): JsonObject = call(path, null)

    fun createMonitor(name: String, acceptAll: Boolean = false): JsonObject {
        val monitor = post("api/monitors/add", "name" to name)["monitor"]!!.jsonObject
        if (acceptAll) post("api/monitor/${monitor.id}/accept-all", "accept_all" to "1")
        return monitor
    }

    /** Sends [text] to the given monitors in manual mode and returns the message id. */
    fun send(text: String, vararg monitorIds: Int): Int {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("text", text).addFormDataPart("mode", "manual")
            .apply { monitorIds.forEach { addFormDataPart("monitors[]", it.toString()) } }.build()
        return call("api/messages", body)["message_id"]!!.jsonPrimitive.int
    }

    private fun call(path: String, body: RequestBody?): JsonObject {
        val request = Request.Builder().url(BuildConfig.BASE_URL + path)
            .header("Authorization", "Bearer $token")
            .apply { if (body != null) post(body) }.build()
        http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$path: ${response.code} $text" }
            return Json.parseToJsonElement(text).jsonObject
        }
    }

    companion object {
        private val http = OkHttpClient()

        fun register(name: String, password: String = "secret1"): Account {
            val json = """{"username":"$name","email":"$name@example.com","password":"$password","password2":"$password"}"""
            val request = Request.Builder().url(BuildConfig.BASE_URL + "api/auth/register")
                .post(json.toRequestBody("application/json".toMediaType())).build()
            val token = http.newCall(request).execute().use { response ->
                Json.parseToJsonElement(response.body!!.string()).jsonObject["token"]!!.jsonPrimitive.content
            }
            return Account(name, token)
        }
    }
}

val JsonObject.id: Int get() = this["id"]!!.jsonPrimitive.int

/**
 * Runs before the activity starts: empties the stand-in and the app's stored session, then, with
 * [signedIn], registers "mira" and stores its token as a signed-in app would, then runs [setup].
 */
class AppState(
    private val signedIn: Boolean = true,
    private val setup: AppState.() -> Unit = {},
) : ExternalResource() {
    val server = StubServerRule()
    lateinit var me: Account
    val app: CydenixApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server.before()
        runBlocking {
            app.container.tokenStore.clear()
            if (signedIn) {
                me = Account.register("mira")
                app.container.tokenStore.save(me.token, me.email)
            }
        }
        setup()
        requests()
    }

    /** Takes the requests the stand-in has received since the last call. */
    fun requests(): List<RecordedRequest> =
        generateSequence { server.stub.server.takeRequest(0, TimeUnit.SECONDS) }.toList()
}

fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun AndroidComposeTestRule<*, *>.waitUntilGone(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

/** Scrolls the screen's list until an item with [text] shows (waiting for it to come), and returns it. */
fun AndroidComposeTestRule<*, *>.scrollTo(text: String): SemanticsNodeInteraction {
    waitUntil(10_000) { runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }
    return onAllNodesWithText(text)[0]
}

/** Controls stay disabled while an action runs; waits until the one with [text] takes clicks. */
fun AndroidComposeTestRule<*, *>.waitUntilEnabled(text: String) = waitUntil(10_000) {
    onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
}
