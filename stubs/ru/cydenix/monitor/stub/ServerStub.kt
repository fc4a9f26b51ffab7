/*
 * STAND-IN for the Cydenix monitor server, which can't be had on this machine.
 * A small working replacement of every route in ApiService (plus downloads/version.json and the
 * picture URLs it hands out), served on 127.0.0.1 by okhttp's MockWebServer. It keeps users,
 * tokens, monitors, favourites, Wi-Fi profiles, blocks, messages, recipients, comments,
 * screensaver and read state in memory and computes every answer from that state.
 * Real monitors (the devices) never connect here, so no monitor is ever online or delivered to.
 */
package ru.cydenix.monitor.stub

import java.net.InetAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import ru.cydenix.monitor.data.remote.dto.AcceptAllResponse
import ru.cydenix.monitor.data.remote.dto.AddCommentResponse
import ru.cydenix.monitor.data.remote.dto.ApiError
import ru.cydenix.monitor.data.remote.dto.AppVersionDto
import ru.cydenix.monitor.data.remote.dto.AvailableMonitorDto
import ru.cydenix.monitor.data.remote.dto.AvailableMonitorsResponse
import ru.cydenix.monitor.data.remote.dto.CabinetResponse
import ru.cydenix.monitor.data.remote.dto.CommentDto
import ru.cydenix.monitor.data.remote.dto.CommentsResponse
import ru.cydenix.monitor.data.remote.dto.ComposeMonitorDto
import ru.cydenix.monitor.data.remote.dto.ComposeMonitorsResponse
import ru.cydenix.monitor.data.remote.dto.CreateMonitorResponse
import ru.cydenix.monitor.data.remote.dto.CreatedMonitorDto
import ru.cydenix.monitor.data.remote.dto.FeedCardDto
import ru.cydenix.monitor.data.remote.dto.FeedGroupDto
import ru.cydenix.monitor.data.remote.dto.FeedResponse
import ru.cydenix.monitor.data.remote.dto.InboxCardDto
import ru.cydenix.monitor.data.remote.dto.LoginRequest
import ru.cydenix.monitor.data.remote.dto.LoginResponse
import ru.cydenix.monitor.data.remote.dto.MeResponse
import ru.cydenix.monitor.data.remote.dto.MessageDetailResponse
import ru.cydenix.monitor.data.remote.dto.MonitorBlockDto
import ru.cydenix.monitor.data.remote.dto.MonitorDetailDto
import ru.cydenix.monitor.data.remote.dto.MonitorDetailResponse
import ru.cydenix.monitor.data.remote.dto.MonitorDto
import ru.cydenix.monitor.data.remote.dto.MonitorWifiDto
import ru.cydenix.monitor.data.remote.dto.MonitorsResponse
import ru.cydenix.monitor.data.remote.dto.NavUnreadResponse
import ru.cydenix.monitor.data.remote.dto.RecipientDto
import ru.cydenix.monitor.data.remote.dto.RecipientsResponse
import ru.cydenix.monitor.data.remote.dto.RegisterRequest
import ru.cydenix.monitor.data.remote.dto.ScreensaverResponse
import ru.cydenix.monitor.data.remote.dto.SendResponse
import ru.cydenix.monitor.data.remote.dto.SimpleResponse
import ru.cydenix.monitor.data.remote.dto.UserDto

class ServerStub : Dispatcher() {

    private class User(val id: Int, val username: String, val email: String, val password: String)
    private class Wifi(val id: Int, val ssid: String, val password: String)
    private class Block(val id: Int, val userId: Int, val blockedAt: String)
    private class Favorite(val id: Int, val userId: Int, val monitorId: Int, val label: String)
    private class Monitor(
        val id: Int, val ownerId: Int, val uid: String, val apiKey: String, val activationCode: String,
        var name: String, var city: String = "", var acceptAll: Boolean = false, var resetRequestedAt: String? = null,
        val wifi: MutableList<Wifi> = mutableListOf(), val blocks: MutableList<Block> = mutableListOf(),
    )
    private class Recipient(val id: Int, val monitorId: Int, var deletedByRecipient: Boolean = false)
    private class Image(val path: String, val type: String, val bytes: ByteArray)
    private class Message(
        val id: Int, val senderId: Int, val text: String, val image: Image?, val sendToAll: Boolean,
        val createdAt: LocalDateTime, val recipients: List<Recipient>,
    )
    private class Comment(val id: Int, val messageId: Int, val authorId: Int, val text: String, val createdAt: LocalDateTime)

    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private var nextId = 1
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Int>()
    private val monitors = mutableListOf<Monitor>()
    private val favorites = mutableListOf<Favorite>()
    private val messages = mutableListOf<Message>()
    private val comments = mutableListOf<Comment>()
    /** (userId, messageId) pairs: screensaver membership, read messages, inbox entries deleted. */
    private val screensaver = mutableSetOf<Pair<Int, Int>>()
    private val readMessages = mutableSetOf<Pair<Int, Int>>()
    private val readComments = mutableSetOf<Pair<Int, Int>>()
    private val inboxDeleted = mutableSetOf<Pair<Int, Int>>()

    /** The app version that downloads/version.json offers. */
    @Volatile var appVersion = AppVersionDto(versionCode = 4, versionName = "1.3", apk = "downloads/app-debug.apk")

    val server = MockWebServer().also { it.dispatcher = this }

    fun start(port: Int) = server.start(InetAddress.getByName("127.0.0.1"), port)

    @Synchronized
    fun reset() {
        server.dispatcher = this
        nextId = 1
        listOf(users, monitors, favorites, messages, comments).forEach { it.clear() }
        listOf(screensaver, readMessages, readComments, inboxDeleted).forEach { it.clear() }
        tokens.clear()
        appVersion = AppVersionDto(versionCode = 4, versionName = "1.3", apk = "downloads/app-debug.apk")
    }

    private class Reply(val code: Int, val body: Buffer, val type: String = "application/json")
    private class Failure(val code: Int, message: String) : Exception(message)

    private inner class Call(val request: RecordedRequest, val path: List<String>) {
        val raw: ByteArray = request.body.clone().readByteArray()
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val me: User by lazy {
            tokens[token]?.let { id -> users.first { it.id == id } } ?: throw Failure(401, "Требуется вход")
        }
        val form: Map<String, List<String>> by lazy {
            String(raw).split('&').filter { it.contains('=') }.map { pair ->
                pair.substringBefore('=').decode() to pair.substringAfter('=').decode()
            }.groupBy({ it.first }, { it.second })
        }
        fun field(name: String) = form[name]?.firstOrNull().orEmpty()
        fun int(index: Int) = path[index].toIntOrNull() ?: throw Failure(404, "Not found")
        private fun String.decode() = URLDecoder.decode(this, "UTF-8")
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath.trim('/').split('/')
        val reply = try {
            route(Call(request, path))
        } catch (failure: Failure) {
            Reply(failure.code, Buffer().writeUtf8(json.encodeToString(ApiError(status = "error", message = failure.message))))
        }
        return MockResponse().setResponseCode(reply.code).setHeader("Content-Type", reply.type).setBody(reply.body)
    }

    private inline fun <reified T> ok(body: T) = Reply(200, Buffer().writeUtf8(json.encodeToString(body)))
    private fun done(message: String) = ok(SimpleResponse("ok", message))

    private fun route(call: Call): Reply {
        val p = call.path
        val post = call.request.method == "POST"
        val key = p.mapIndexed { i, s -> if (i > 0 && s.toIntOrNull() != null) "#" else s }.joinToString("/")
        return when {
            key == "api/auth/login" && post -> login(call)
            key == "api/auth/register" && post -> register(call)
            key == "downloads/version.json" -> ok(appVersion)
            p.first() == "uploads" -> image(call)
            else -> {
                call.me // every other /api route needs a valid token
                when (if (post) "POST $key" else "GET $key") {
                    "POST api/auth/logout" -> {
                        tokens.remove(call.token)
                        done("Вы вышли")
                    }
                    "GET api/auth/me" -> ok(MeResponse("ok", call.me.dto()))
                    "GET api/cabinet" -> cabinet(call.me)
                    "GET api/messages/nav-unread" -> navUnread(call)
                    "GET api/monitors" -> ok(MonitorsResponse("ok", myMonitors(call.me)))
                    "GET api/monitor/#" -> monitorDetail(ownMonitor(call, 2))
                    "POST api/monitors/add" -> createMonitor(call)
                    "POST api/monitor/#/profile" -> updateProfile(call)
                    "POST api/monitor/#/delete" -> {
                        val monitor = ownMonitor(call, 2)
                        monitors.remove(monitor)
                        favorites.removeAll { it.monitorId == monitor.id }
                        done("Монитор удалён")
                    }
                    "GET api/monitors/available" -> available(call.me)
                    "POST api/favorites/add" -> addFavorite(call)
                    "POST api/favorites/#/remove" -> {
                        val id = call.int(2)
                        if (!favorites.removeAll { it.id == id && it.userId == call.me.id }) throw Failure(404, "Избранное не найдено")
                        done("Удалено из избранного")
                    }
                    "POST api/monitor/#/unblock/#" -> {
                        val blockId = call.int(4)
                        if (!ownMonitor(call, 2).blocks.removeAll { it.id == blockId }) throw Failure(404, "Блокировка не найдена")
                        done("Отправитель разблокирован")
                    }
                    "POST api/monitor/#/reset" -> {
                        ownMonitor(call, 2).resetRequestedAt = LocalDateTime.now().format(stamp)
                        done("Сброс запрошен: монитор сбросится при следующем подключении")
                    }
                    "POST api/monitor/#/accept-all" -> {
                        val monitor = ownMonitor(call, 2)
                        monitor.acceptAll = call.field("accept_all") == "1"
                        val text = if (monitor.acceptAll) "Монитор принимает сообщения от всех" else "Монитор принимает только ваши сообщения"
                        ok(AcceptAllResponse("ok", text, monitor.acceptAll))
                    }
                    "POST api/monitor/#/wifi/add" -> addWifi(call)
                    "POST api/monitor/#/wifi/#/delete" -> {
                        val wifiId = call.int(4)
                        if (!ownMonitor(call, 2).wifi.removeAll { it.id == wifiId }) throw Failure(404, "Сеть не найдена")
                        done("Сеть удалена")
                    }
                    "POST api/messages" -> send(call)
                    "GET api/feed" -> ok(feed(call.me, feedMessages(call.me)))
                    "GET api/screensaver" -> ok(feed(call.me, feedMessages(call.me).filter { call.me.id to it.id in screensaver }))
                    "GET api/message/#" -> ok(MessageDetailResponse("ok", card(call.me, visibleMessage(call))))
                    "GET api/message/#/recipients" -> recipients(call)
                    "POST api/message/#/delete" -> deleteMessage(call)
                    "GET api/user/monitors" -> composeMonitors(call.me)
                    "POST api/message/#/to-screensaver" -> {
                        val pair = call.me.id to visibleMessage(call).id
                        ok(ScreensaverResponse("ok", inScreensaver = true, already = !screensaver.add(pair)))
                    }
                    "POST api/message/#/from-screensaver" -> {
                        val pair = call.me.id to visibleMessage(call).id
                        ok(ScreensaverResponse("ok", inScreensaver = false, removed = screensaver.remove(pair)))
                    }
                    "GET api/message/#/comments" -> {
                        val list = commentsOf(visibleMessage(call)).map { it.dto(call.me) }
                        ok(CommentsResponse("ok", list.size, list.count { it.isUnread }, MAX_COMMENT, list))
                    }
                    "POST api/message/#/comments" -> addComment(call)
                    "POST api/message/#/comments/#/delete" -> {
                        val message = visibleMessage(call)
                        val id = call.int(4)
                        if (!comments.removeAll { it.id == id && it.messageId == message.id && it.authorId == call.me.id }) {
                            throw Failure(404, "Комментарий не найден")
                        }
                        done("Комментарий удалён")
                    }
                    "POST api/message/#/comments/read" -> {
                        val message = visibleMessage(call)
                        readMessages += call.me.id to message.id
                        commentsOf(message).forEach { readComments += call.me.id to it.id }
                        done("Прочитано")
                    }
                    "POST api/inbox/#/delete" -> {
                        val message = inboxMessage(call)
                        inboxDeleted += call.me.id to message.id
                        done("Сообщение удалено из входящих")
                    }
                    "POST api/inbox/#/block" -> blockSender(call)
                    else -> throw Failure(404, "Not found")
                }
            }
        }
    }

    // ---------- Auth ----------

    private fun User.dto() = UserDto(id, username, email)

    private fun issueToken(user: User): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return ok(LoginResponse("ok", token, user.dto()))
    }

    private fun login(call: Call): Reply {
        val body = json.decodeFromString<LoginRequest>(String(call.raw))
        val user = users.firstOrNull { it.email.equals(body.email, ignoreCase = true) && it.password == body.password }
            ?: throw Failure(401, "Неверный email или пароль")
        return issueToken(user)
    }

    private fun register(call: Call): Reply {
        val body = json.decodeFromString<RegisterRequest>(String(call.raw))
        when {
            body.username.length < 3 || !body.username.matches(Regex("^[a-zA-Z0-9_]+$")) ->
                throw Failure(422, "Некорректное имя пользователя")
            !body.email.contains('@') -> throw Failure(422, "Некорректный email")
            body.password.length < 6 -> throw Failure(422, "Пароль минимум 6 символов")
            body.password != body.password2 -> throw Failure(422, "Пароли не совпадают")
            users.any { it.email.equals(body.email, ignoreCase = true) } -> throw Failure(422, "Этот email уже зарегистрирован")
            users.any { it.username.equals(body.username, ignoreCase = true) } -> throw Failure(422, "Это имя пользователя занято")
        }
        val user = User(nextId++, body.username, body.email, body.password)
        users += user
        return issueToken(user)
    }

    // ---------- Monitors ----------

    private fun ownMonitor(call: Call, index: Int): Monitor {
        val id = call.int(index)
        val monitor = monitors.firstOrNull { it.id == id } ?: throw Failure(404, "Монитор не найден")
        if (monitor.ownerId != call.me.id) throw Failure(403, "Это не ваш монитор")
        return monitor
    }

    private fun Monitor.badge() = if (resetRequestedAt != null) "ждёт сброса" else "не в сети"

    private fun canReceive(monitor: Monitor, sender: User) =
        monitor.ownerId == sender.id || (monitor.acceptAll && monitor.blocks.none { it.userId == sender.id })

    private fun myMonitors(me: User): List<MonitorDto> =
        monitors.filter { it.ownerId == me.id }.map { it.dto(me, null) } +
            favorites.filter { it.userId == me.id }.mapNotNull { favorite ->
                monitors.firstOrNull { it.id == favorite.monitorId }?.dto(me, favorite)
            }

    private fun Monitor.dto(me: User, favorite: Favorite?) = MonitorDto(
        id = id, name = name, monitorUid = uid, city = city, label = favorite?.label, favoriteId = favorite?.id,
        isOwn = ownerId == me.id, canReceive = canReceive(this, me), acceptAll = acceptAll, online = false,
        badgeText = badge(),
    )

    private fun monitorDetail(monitor: Monitor) = ok(
        MonitorDetailResponse(
            status = "ok",
            monitor = MonitorDetailDto(
                id = monitor.id, name = monitor.name, monitorUid = monitor.uid, apiKey = monitor.apiKey,
                activationCode = monitor.activationCode, rateLimitPerHour = 60, city = monitor.city,
                serverUrl = server.url("/").toString(), active = true, acceptAll = monitor.acceptAll,
                online = false, badgeText = monitor.badge(), lastSeenText = "ещё не подключался",
                resetRequestedAt = monitor.resetRequestedAt,
            ),
            wifi = monitor.wifi.map { MonitorWifiDto(it.id, it.ssid, needsSync = true, hasPassword = it.password.isNotEmpty()) },
            blocks = monitor.blocks.map { block ->
                val user = users.firstOrNull { it.id == block.userId }
                MonitorBlockDto(block.id, block.userId, user?.username, user?.email, block.blockedAt)
            },
        )
    )

    private fun createMonitor(call: Call): Reply {
        val name = call.field("name").trim()
        if (name.length < 2) throw Failure(422, "Название минимум 2 символа")
        val monitor = Monitor(
            id = nextId++, ownerId = call.me.id, name = name,
            uid = "CYD-" + UUID.randomUUID().toString().take(8).uppercase(),
            apiKey = UUID.randomUUID().toString().replace("-", ""),
            activationCode = (10000..99999).random().toString(),
        )
        monitors += monitor
        return ok(CreateMonitorResponse("ok", "Монитор «$name» создан", CreatedMonitorDto(monitor.id, name, monitor.uid, monitor.apiKey)))
    }

    private fun updateProfile(call: Call): Reply {
        val monitor = ownMonitor(call, 2)
        val name = call.field("name").trim()
        if (name.length < 2) throw Failure(422, "Название минимум 2 символа")
        monitor.name = name
        monitor.city = call.field("city").trim()
        return done("Сохранено")
    }

    private fun available(me: User): Reply {
        val list = monitors.filter { it.ownerId == me.id || it.acceptAll || favorites.any { f -> f.userId == me.id && f.monitorId == it.id } }
            .map { monitor ->
                val favorite = favorites.firstOrNull { it.userId == me.id && it.monitorId == monitor.id }
                AvailableMonitorDto(
                    id = monitor.id, name = monitor.name, monitorUid = monitor.uid, city = monitor.city,
                    ownerUsername = users.firstOrNull { it.id == monitor.ownerId }?.username,
                    isOwn = monitor.ownerId == me.id, isFavorite = favorite != null, favoriteId = favorite?.id,
                    active = true, online = false, lastSeenText = "ещё не подключался",
                )
            }
        return ok(AvailableMonitorsResponse("ok", list.size, list))
    }

    private fun addFavorite(call: Call): Reply {
        val uid = call.field("monitor_uid").trim()
        val monitor = monitors.firstOrNull { it.uid.equals(uid, ignoreCase = true) } ?: throw Failure(404, "Монитор с UID $uid не найден")
        if (monitor.ownerId == call.me.id) throw Failure(422, "Это ваш монитор")
        if (favorites.any { it.userId == call.me.id && it.monitorId == monitor.id }) throw Failure(422, "Монитор уже в избранном")
        favorites += Favorite(nextId++, call.me.id, monitor.id, call.field("label").trim())
        return done("Монитор «${monitor.name}» добавлен в избранное")
    }

    private fun addWifi(call: Call): Reply {
        val monitor = ownMonitor(call, 2)
        val ssid = call.field("ssid").trim()
        if (ssid.isEmpty()) throw Failure(422, "Укажите имя сети")
        if (monitor.wifi.any { it.ssid.equals(ssid, ignoreCase = true) }) throw Failure(422, "Сеть «$ssid» уже добавлена")
        monitor.wifi += Wifi(nextId++, ssid, call.field("password"))
        return done("Сеть «$ssid» добавлена")
    }

    private fun composeMonitors(me: User): Reply {
        val list = myMonitors(me).map {
            ComposeMonitorDto(it.id, it.name, it.monitorUid, it.label, it.isOwn, it.canReceive, it.online, it.acceptAll)
        }
        return ok(ComposeMonitorsResponse("ok", list))
    }

    // ---------- Messages ----------

    private fun send(call: Call): Reply {
        val boundary = call.request.getHeader("Content-Type")?.substringAfter("boundary=", "")
            ?: throw Failure(400, "Нужен multipart")
        val fields = mutableMapOf<String, MutableList<String>>()
        var image: Image? = null
        MultipartReader(Buffer().write(call.raw), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = disposition.substringAfter("name=\"").substringBefore('"')
                if (disposition.contains("filename=")) {
                    val type = part.headers["Content-Type"] ?: "image/jpeg"
                    val path = "uploads/${nextId++}.${type.substringAfter('/')}"
                    image = Image(path, type, part.body.readByteArray())
                } else {
                    fields.getOrPut(name) { mutableListOf() } += part.body.readUtf8()
                }
            }
        }
        val text = fields["text"]?.firstOrNull().orEmpty().trim()
        if (text.isEmpty() && image == null) throw Failure(422, "Введите текст или прикрепите картинку")
        if (text.length > 240) throw Failure(422, "Текст длиннее 240 символов")
        val me = call.me
        val mine = myMonitors(me).map { it.id }
        val favoritesMode = fields["mode"]?.firstOrNull() != "manual"
        val chosen = if (favoritesMode) mine.distinct() else fields["monitors[]"].orEmpty().mapNotNull { it.toIntOrNull() }.distinct()
        if (chosen.isEmpty()) throw Failure(422, "Выберите хотя бы один монитор")
        val targets = chosen.mapNotNull { id -> monitors.firstOrNull { it.id == id } }
        val receiving = targets.filter { canReceive(it, me) }
        if (receiving.isEmpty()) throw Failure(422, "Ни один из выбранных мониторов не принимает ваши сообщения")
        val message = Message(
            nextId++, me.id, text, image, favoritesMode, LocalDateTime.now(),
            receiving.map { Recipient(nextId++, it.id) },
        )
        messages += message
        return ok(SendResponse("ok", message.id, receiving.size, targets.size, "Отправлено на ${receiving.size} из ${targets.size} мониторов"))
    }

    private fun ownsRecipient(me: User, message: Message) =
        message.recipients.any { r -> !r.deletedByRecipient && monitors.any { it.id == r.monitorId && it.ownerId == me.id } }

    private fun isIncoming(me: User, message: Message) = message.senderId != me.id && ownsRecipient(me, message)

    private fun feedMessages(me: User) =
        messages.filter { it.senderId == me.id || ownsRecipient(me, it) }.sortedByDescending { it.id }

    private fun inboxMessages(me: User) =
        feedMessages(me).filter { isIncoming(me, it) && (me.id to it.id) !in inboxDeleted }

    private fun visibleMessage(call: Call): Message {
        val id = call.int(2)
        return feedMessages(call.me).firstOrNull { it.id == id } ?: throw Failure(404, "Message not found")
    }

    private fun inboxMessage(call: Call): Message {
        val id = call.int(2)
        return inboxMessages(call.me).firstOrNull { it.id == id } ?: throw Failure(404, "Message not found")
    }

    private fun commentsOf(message: Message) = comments.filter { it.messageId == message.id }

    private fun unreadComments(me: User, message: Message) =
        commentsOf(message).count { it.authorId != me.id && (me.id to it.id) !in readComments }

    private fun isUnread(me: User, message: Message) = isIncoming(me, message) && (me.id to message.id) !in readMessages

    private fun senderName(message: Message) = users.firstOrNull { it.id == message.senderId }?.username

    private fun monitorName(recipient: Recipient) = monitors.firstOrNull { it.id == recipient.monitorId }?.name

    private fun card(me: User, message: Message) = FeedCardDto(
        id = message.id, text = message.text, hasImage = message.image != null, imageUrl = message.image?.path?.let { "/$it" },
        senderName = senderName(message), isOwn = message.senderId == me.id,
        createdAt = message.createdAt.format(stamp), showSeconds = 30, sendToAll = message.sendToAll,
        recipientsCount = message.recipients.size,
        monitorNames = message.recipients.mapNotNull(::monitorName).joinToString(", "),
        commentsCount = commentsOf(message).size, unreadCommentsCount = unreadComments(me, message),
        inScreensaver = (me.id to message.id) in screensaver, isUnread = isUnread(me, message),
        isIncoming = isIncoming(me, message), deliveryClass = "pending",
        deliveryText = "доставлено 0 из ${message.recipients.size}",
    )

    private fun groups(me: User, list: List<Message>): List<FeedGroupDto> {
        val today = LocalDate.now()
        return list.groupBy { it.createdAt.toLocalDate() }.map { (day, dayMessages) ->
            val label = when (day) {
                today -> "Сегодня"
                today.minusDays(1) -> "Вчера"
                else -> day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            }
            FeedGroupDto(day.toString(), label, dayMessages.map { card(me, it) })
        }
    }

    private fun feed(me: User, list: List<Message>) = FeedResponse("ok", list.size, groups(me, list))

    private fun cabinet(me: User): Reply {
        val sent = feedMessages(me).filter { it.senderId == me.id }
        val inbox = inboxMessages(me).map { message ->
            InboxCardDto(
                id = message.id, text = message.text, hasImage = message.image != null,
                imageUrl = message.image?.path?.let { "/$it" }, senderName = senderName(message),
                monitorName = message.recipients.filter { r -> monitors.any { it.id == r.monitorId && it.ownerId == me.id } }
                    .mapNotNull(::monitorName).joinToString(", "),
                createdAt = message.createdAt.format(stamp), isUnread = isUnread(me, message),
                commentsCount = commentsOf(message).size, unreadCommentsCount = unreadComments(me, message),
            )
        }
        return ok(CabinetResponse("ok", sent.size, groups(me, sent), inbox.size, inbox))
    }

    private fun navUnread(call: Call): Reply {
        val me = call.me
        val since = call.request.requestUrl?.queryParameter("since_inbox_id")?.toIntOrNull() ?: 0
        val visible = feedMessages(me)
        val inboxIds = visible.filter { isIncoming(me, it) }.map { it.id }
        return ok(
            NavUnreadResponse(
                status = "ok",
                feed = visible.count { isUnread(me, it) || unreadComments(me, it) > 0 },
                comments = visible.sumOf { unreadComments(me, it) },
                lastInboxId = inboxIds.maxOrNull() ?: 0,
                newInboxSince = inboxIds.count { it > since },
            )
        )
    }

    private fun recipients(call: Call): Reply {
        val message = visibleMessage(call)
        val list = message.recipients.map { r ->
            val monitor = monitors.firstOrNull { it.id == r.monitorId }
            RecipientDto(
                recipientId = r.id, monitorId = r.monitorId, monitorName = monitor?.name, monitorUid = monitor?.uid,
                ownerName = users.firstOrNull { it.id == monitor?.ownerId }?.username, status = "pending",
                deletedByRecipient = r.deletedByRecipient,
            )
        }
        return ok(RecipientsResponse("ok", list.size, list))
    }

    /** The sender deletes the message for everybody; a recipient's owner takes it off their monitors. */
    private fun deleteMessage(call: Call): Reply {
        val message = visibleMessage(call)
        val me = call.me
        if (message.senderId == me.id) {
            messages.remove(message)
            comments.removeAll { it.messageId == message.id }
        } else {
            message.recipients.filter { r -> monitors.any { it.id == r.monitorId && it.ownerId == me.id } }
                .forEach { it.deletedByRecipient = true }
        }
        return done("Сообщение удалено")
    }

    private fun blockSender(call: Call): Reply {
        val message = inboxMessage(call)
        val me = call.me
        if (message.senderId == me.id) throw Failure(422, "Нельзя заблокировать себя")
        val mine = monitors.filter { it.ownerId == me.id }
        mine.filter { m -> m.blocks.none { it.userId == message.senderId } }.forEach {
            it.blocks += Block(nextId++, message.senderId, LocalDateTime.now().format(stamp))
        }
        return done("Пользователь ${senderName(message)} заблокирован на ваших мониторах")
    }

    // ---------- Comments ----------

    private fun Comment.dto(me: User) = CommentDto(
        id = id, text = text, authorName = users.firstOrNull { it.id == authorId }?.username,
        isOwn = authorId == me.id, isUnread = authorId != me.id && (me.id to id) !in readComments,
        createdAt = createdAt.format(stamp),
    )

    private fun addComment(call: Call): Reply {
        val message = visibleMessage(call)
        val text = call.field("text").trim()
        if (text.isEmpty()) throw Failure(422, "Пустой комментарий")
        if (text.length > MAX_COMMENT) throw Failure(422, "Комментарий длиннее $MAX_COMMENT символов")
        val comment = Comment(nextId++, message.id, call.me.id, text, LocalDateTime.now())
        comments += comment
        return ok(AddCommentResponse("ok", comment.dto(call.me), commentsOf(message).size))
    }

    // ---------- Pictures ----------

    private fun image(call: Call): Reply {
        call.me // pictures need the token too
        val path = call.path.joinToString("/")
        val image = messages.mapNotNull { it.image }.firstOrNull { it.path == path } ?: throw Failure(404, "Not found")
        return Reply(200, Buffer().write(image.bytes), image.type)
    }

    companion object {
        const val MAX_COMMENT = 500
    }
}
