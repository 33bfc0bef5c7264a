/*
 * Talks to the Hengjian server over HttpURLConnection and turns its JSON replies into app model
 * objects. Plain calls go through request and requestOnce, chat replies through streamRequest as
 * server-sent events, and generated files through downloadArtifact. All connections share one
 * SessionCookieJar built from the supplied SessionStore. Its cookie header goes out on every
 * connection, the CSRF token on POSTs, and the Set-Cookie headers of every response are handed
 * back to it. A login must therefore succeed before calls that need a session. The network work
 * blocks the calling thread; only recoverChatResult truly suspends, through delay.
 */
package cn.daltelix.hengjian.android

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * sessionStore is only handed to the cookie jar and is not kept as a field. baseUrl is joined with
 * each contract path by resolve.
 */
class HengjianApiClient(
    private val baseUrl: String = HengjianApiContract.ProductionBaseUrl,
    sessionStore: SessionStore = NoOpSessionStore,
    private val userAgent: String = "HengjianAndroid"
) {
    /**
     * One jar per client, so cookies stored from any response, such as the login reply, are sent
     * by every later call of this instance.
     */
    private val cookieJar = SessionCookieJar(sessionStore)

    /**
     * Computed on each read from the jar, without any network call, so it reflects what the jar
     * holds at that moment.
     */
    val hasRestoredSession: Boolean get() = cookieJar.hasSession()

    /**
     * Uses a 15 s read timeout instead of the 120 s default of request. As a GET it gets up to
     * three attempts.
     */
    suspend fun authStatus(): AuthState =
        parseAuthState(JSONObject(request("GET", HengjianApiContract.Auth.Status, connectTimeoutMillis = 15_000, readTimeoutMillis = 15_000)))

    /**
     * Sent as a single POST attempt, so a network failure is not retried. The returned state is
     * not passed to the jar here; acceptAuthState is the separate step for that.
     */
    suspend fun login(username: String, password: String, deviceLabel: String): AuthState {
        val payload = JSONObject().put("username", username).put("password", password).put("device_label", deviceLabel).toString()
        return parseAuthState(JSONObject(request("POST", HengjianApiContract.Auth.Login, payload, connectTimeoutMillis = 15_000, readTimeoutMillis = 15_000)))
    }

    /**
     * The Boolean comes straight from the jar.
     */
    fun acceptAuthState(state: AuthState): Boolean = cookieJar.acceptAuthState(state)

    /**
     * The finally block clears local cookies even when the server call throws, so the device is
     * signed out locally either way. The exception still propagates, and the fixed signed-out
     * state is returned only on success.
     */
    suspend fun logout(): AuthState {
        try {
            request("POST", HengjianApiContract.Auth.Logout, "{}")
        } finally {
            cookieJar.clear()
        }
        return AuthState(enabled = true, authenticated = false)
    }

    /**
     * The raw response text is passed unparsed to CapabilityState.
     */
    suspend fun capabilities(): CapabilityState =
        CapabilityState(request("GET", HengjianApiContract.Capability.Capabilities))

    /**
     * Only active conversations are requested, and limit is sent as given without the clamping
     * used in messages. A missing title falls back to a fixed default title, and a missing count
     * falls back to 0.
     */
    suspend fun conversations(limit: Int = 100): List<HengjianConversation> {
        val items = JSONArray(request("GET", "${HengjianApiContract.Chat.Conversations}?status=active&limit=$limit"))
        return (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            HengjianConversation(
                id = item.optString("id"),
                title = item.optString("title", "新对话"),
                messageCount = item.optInt("message_count", 0),
                updatedAt = item.optStringOrNull("updated_at")
            )
        }
    }

    suspend fun messages(
        limit: Int = 80,
        conversationId: String? = null,
        beforeRowId: Long? = null
    ): List<HengjianMessage> {
        // limit is clamped to 1..200, so 500 becomes 200 and 0 becomes 1. conversation_id is
        // URL-encoded and left out when null or blank, and before_rowid appears only when not
        // null. Parts are joined with '&'.
        val query = buildList {
            add("limit=${limit.coerceIn(1, 200)}")
            if (!conversationId.isNullOrBlank()) {
                add("conversation_id=${URLEncoder.encode(conversationId, Charsets.UTF_8.name())}")
            }
            if (beforeRowId != null) {
                add("before_rowid=$beforeRowId")
            }
        }.joinToString("&")
        return JSONArray(request("GET", "${HengjianApiContract.Chat.Messages}?$query")).let { items ->
            (0 until items.length()).map { index -> parseMessage(items.getJSONObject(index)) }
        }
    }

    /**
     * Polls the run list every 3 s until a deadline 180 s ahead (180_000_000_000 ns) to find the
     * run for messageId, reporting progress through onStatus. A failure judged retryable only
     * updates the status and waits; any other exception escapes. A terminal status reloads the
     * conversation and returns it with that status. A running, unknown or missing run keeps
     * polling, and passing the deadline throws HengjianApiException.
     */
    suspend fun recoverChatResult(
        messageId: String,
        conversationId: String?,
        onStatus: (String) -> Unit
    ): ChatRecoveryResult {
        // nanoTime is monotonic, so changes to the wall clock don't stretch or cut the 180 s
        // window.
        val deadline = System.nanoTime() + 180_000_000_000L
        while (System.nanoTime() < deadline) {
            val run = try {
                runForMessage(messageId)
            } catch (failure: Exception) {
                if (!failure.isRetryableNetworkFailure()) throw failure
                onStatus("恢复连接中…")
                delay(3_000)
                continue
            }
            // run is null when no listed run carries messageId; that case falls through to else
            // and keeps polling.
            when (run?.status) {
                "running" -> onStatus("连接已中断，服务端仍在处理…")
                "succeeded", "failed", "cancelled", "superseded" -> {
                    // Give a failed run a moment before reloading the conversation.
                    if (run.status == "failed") delay(1_000)
                    // messages is called with its default limit of 80, so only that many rows of
                    // the conversation come back.
                    return ChatRecoveryResult(
                        status = run.status,
                        messages = messages(conversationId = conversationId)
                    )
                }
                else -> onStatus("连接已中断，正在恢复服务端任务…")
            }
            delay(3_000)
        }
        throw HengjianApiException("服务端仍在处理，请稍后刷新对话记录")
    }

    /**
     * Asks for at most 100 runs filtered by message_id. It still keeps only the first parsed run
     * whose messageId equals the raw id, skipping entries that are not objects, and returns null
     * when none match.
     */
    private fun runForMessage(messageId: String): AgentRunState? {
        val encodedMessageId = URLEncoder.encode(messageId, Charsets.UTF_8.name())
        val items = JSONArray(request("GET", "${HengjianApiContract.Runs.List}?limit=100&message_id=$encodedMessageId"))
        return (0 until items.length())
            .asSequence()
            .mapNotNull { index -> items.optJSONObject(index) }
            .map { item -> parseAgentRun(item) }
            .firstOrNull { run -> run.messageId == messageId }
    }

    /**
     * Builds a JSON body with message and, when non-blank, conversation_id. Streaming, event
     * delivery and result extraction all happen in streamRequest.
     */
    suspend fun sendChatStream(
        message: String,
        conversationId: String?,
        onRequestSent: () -> Unit,
        onEvent: (ChatStreamEvent) -> Unit
    ): ChatResult {
        val payload = JSONObject()
            .put("message", message)
            .apply { if (!conversationId.isNullOrBlank()) put("conversation_id", conversationId) }
            .toString()
        return streamRequest(
            path = HengjianApiContract.Chat.Stream,
            contentType = "application/json; charset=utf-8",
            writeBody = { output -> output.write(payload.toByteArray(Charsets.UTF_8)) },
            onRequestSent = onRequestSent,
            onEvent = onEvent
        )
    }

    /**
     * The part content type comes from the resolver, then from a guess based on the file name, and
     * finally falls back to application/octet-stream.
     */
    suspend fun sendChatWithFileStream(
        context: Context,
        uri: Uri,
        message: String,
        conversationId: String?,
        onRequestSent: () -> Unit,
        onEvent: (ChatStreamEvent) -> Unit
    ): ChatResult {
        val fileName = context.displayName(uri)
        val contentType = context.contentResolver.getType(uri)
            ?: URLConnection.guessContentTypeFromName(fileName)
            ?: "application/octet-stream"
        // Removing the UUID dashes leaves 32 hex digits, making it unlikely that the boundary
        // appears inside the message or file bytes.
        val boundary = "HengjianAndroid-${UUID.randomUUID().toString().replace("-", "")}"
        // The body lambda runs inside streamRequest, on the open output stream. It writes the
        // message part, then conversation_id when non-blank, then the file copied straight from
        // the resolver, and ends with the closing --boundary-- line. If the file can't be opened,
        // the exception leaves streamRequest before onRequestSent is called.
        return streamRequest(
            path = HengjianApiContract.Chat.SendWithFileStream,
            contentType = "multipart/form-data; boundary=$boundary",
            writeBody = { output ->
                fun OutputStream.writeText(value: String) = write(value.toByteArray(Charsets.UTF_8))

                output.writeText("--$boundary\r\n")
                output.writeText("Content-Disposition: form-data; name=\"message\"\r\n\r\n")
                output.writeText(message)
                output.writeText("\r\n")

                if (!conversationId.isNullOrBlank()) {
                    // This part exists only for a non-blank conversationId, the same rule as the
                    // JSON body in sendChatStream.
                    output.writeText("--$boundary\r\n")
                    output.writeText("Content-Disposition: form-data; name=\"conversation_id\"\r\n\r\n")
                    output.writeText(conversationId)
                    output.writeText("\r\n")
                }

                output.writeText("--$boundary\r\n")
                output.writeText(
                    "Content-Disposition: form-data; name=\"file\"; filename=\"${fileName.escapeMultipart()}\"\r\n"
                )
                output.writeText("Content-Type: $contentType\r\n\r\n")
                context.contentResolver.openInputStream(uri)?.use { input ->
                    input.copyTo(output)
                } ?: throw HengjianApiException("无法读取所选文件")
                output.writeText("\r\n--$boundary--\r\n")
            },
            onRequestSent = onRequestSent,
            onEvent = onEvent
        )
    }

    /**
     * note is always sent as an empty string. The result is the server's message field, or a fixed
     * confirmation text when it is absent.
     */
    suspend fun feedback(messageId: String, rating: String, reason: String = "unspecified"): String {
        val payload = JSONObject().put("rating", rating).put("reason", reason).put("note", "").toString()
        return JSONObject(request("POST", HengjianApiContract.Chat.feedback(messageId), payload)).optString("message", "反馈已提交")
    }

    /**
     * status and limit are inserted into the query as given. Each array element must be an object,
     * since getJSONObject throws otherwise.
     */
    suspend fun improvements(status: String = "pending", limit: Int = 100): List<ImprovementCandidate> {
        val items = JSONArray(request("GET", "${HengjianApiContract.Improvement.List}?status=$status&limit=$limit"))
        return (0 until items.length()).map { index -> parseImprovement(items.getJSONObject(index)) }
    }

    /**
     * Single POST attempt. Returns the server's message or a fixed fallback text.
     */
    suspend fun updateImprovement(improvementId: String, status: String): String {
        val payload = JSONObject().put("status", status).toString()
        return JSONObject(request("POST", HengjianApiContract.Improvement.status(improvementId), payload)).optString("message", "改进建议已更新")
    }

    /**
     * The body is an empty JSON object, and the reply text is read the same way as in
     * updateImprovement.
     */
    suspend fun rollbackImprovement(improvementId: String): String {
        val response = request("POST", HengjianApiContract.Improvement.rollback(improvementId), "{}")
        return JSONObject(response).optString("message", "改进规则已撤销")
    }

    /**
     * Missing created_at becomes null through optStringOrNull, while the other missing fields
     * become empty strings.
     */
    suspend fun memoryCandidates(status: String = "pending", limit: Int = 50): List<MemoryCandidate> {
        val items = JSONArray(request("GET", "${HengjianApiContract.Memory.Candidates}?status=$status&limit=$limit"))
        return (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            MemoryCandidate(
                id = item.optString("id"),
                content = item.optString("content"),
                source = item.optString("source"),
                status = item.optString("status"),
                createdAt = item.optStringOrNull("created_at")
            )
        }
    }

    /**
     * Returns a display string with a fixed prefix, using the server's status or, if absent, the
     * status that was requested.
     */
    suspend fun updateMemoryCandidate(candidateId: String, status: String): String {
        val payload = JSONObject().put("status", status).toString()
        val response = request("POST", HengjianApiContract.Memory.candidateStatus(candidateId), payload)
        return "候选状态：${JSONObject(response).optString("status", status)}"
    }

    /**
     * Unlike the other list calls, this one sends no limit parameter.
     */
    suspend fun memories(status: String = "active"): List<MemoryItem> {
        val items = JSONArray(request("GET", "${HengjianApiContract.Memory.Memories}?status=$status"))
        return (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            MemoryItem(
                id = item.optString("id"),
                content = item.optString("content"),
                source = item.optString("source"),
                status = item.optString("status"),
                updatedAt = item.optStringOrNull("updated_at")
            )
        }
    }

    /**
     * chunk_count defaults to 0 when absent; the path takes no query parameters.
     */
    suspend fun materials(): List<MaterialItem> {
        val items = JSONArray(request("GET", HengjianApiContract.Materials.List))
        return (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            MaterialItem(
                id = item.optString("id"),
                originalName = item.optString("original_name"),
                purpose = item.optString("purpose"),
                parseStatus = item.optString("parse_status"),
                chunkCount = item.optInt("chunk_count", 0),
                createdAt = item.optStringOrNull("created_at")
            )
        }
    }

    /**
     * priority defaults to 2 when missing, the same value createTask sends for new tasks.
     */
    suspend fun tasks(status: String = "active", limit: Int = 100): List<HengjianTask> {
        val items = JSONArray(request("GET", "${HengjianApiContract.Work.Tasks}?status=$status&limit=$limit"))
        return (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            HengjianTask(
                id = item.optString("id"),
                title = item.optString("title"),
                description = item.optString("description"),
                status = item.optString("status"),
                priority = item.optInt("priority", 2),
                dueAt = item.optStringOrNull("due_at"),
                nextAction = item.optString("next_action")
            )
        }
    }

    /**
     * The default window is 24 * 7 * 60 = 10,080 minutes, which is one week.
     */
    suspend fun reminders(withinMinutes: Int = 24 * 7 * 60): List<ReminderItem> {
        val items = JSONArray(request("GET", "${HengjianApiContract.Work.Reminders}?within_minutes=$withinMinutes"))
        return (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            ReminderItem(
                id = item.optString("id"),
                title = item.optString("title"),
                dueAt = item.optStringOrNull("due_at"),
                reminderStatus = item.optString("reminder_status")
            )
        }
    }

    /**
     * The default window is 24 * 60 = 1,440 minutes, which is one day.
     */
    suspend fun mobileNotifications(withinMinutes: Int = 24 * 60): MobileNotifications =
        parseMobileNotifications(JSONObject(request("GET", "${HengjianApiContract.Mobile.Notifications}?within_minutes=$withinMinutes")))

    /**
     * A blank id throws IllegalArgumentException before any request is made.
     */
    suspend fun emailMessage(emailId: String): EmailNotificationItem {
        require(emailId.isNotBlank()) { "邮件编号为空" }
        val item = JSONObject(request("GET", HengjianApiContract.Email.message(emailId)))
        val attachments = buildList {
            // If attachments is absent, the loop runs zero times and the list stays empty. Entries
            // that are not objects are skipped by continue.
            val attachmentItems = item.optJSONArray("attachments")
            for (index in 0 until (attachmentItems?.length() ?: 0)) {
                val attachment = attachmentItems?.optJSONObject(index) ?: continue
                add(
                    EmailAttachmentItem(
                        id = attachment.optString("id"),
                        fileName = attachment.optString("file_name", "附件"),
                        contentType = attachment.optString("content_type", "application/octet-stream"),
                        sizeBytes = attachment.optLong("size_bytes", 0)
                    )
                )
            }
        }
        // id falls back to the requested emailId when the reply has none.
        return EmailNotificationItem(
            id = item.optString("id", emailId),
            accountId = item.optString("account_id"),
            sender = item.optString("sender"),
            subject = item.optString("subject"),
            receivedAt = item.optStringOrNull("received_at"),
            body = item.optString("body"),
            attachments = attachments
        )
    }

    /**
     * New tasks always go out with status inbox and priority 2. The reply is mapped with the same
     * defaults as tasks().
     */
    suspend fun createTask(title: String, description: String = ""): HengjianTask {
        val payload = JSONObject()
            .put("title", title)
            .put("description", description)
            .put("status", "inbox")
            .put("priority", 2)
            .toString()
        val item = JSONObject(request("POST", HengjianApiContract.Work.Tasks, payload))
        return HengjianTask(
            id = item.optString("id"),
            title = item.optString("title"),
            description = item.optString("description"),
            status = item.optString("status"),
            priority = item.optInt("priority", 2),
            dueAt = item.optStringOrNull("due_at"),
            nextAction = item.optString("next_action")
        )
    }

    /**
     * enabled defaults to true and authenticated to false when absent, and csrfToken becomes an
     * empty string rather than null.
     */
    private fun parseAuthState(json: JSONObject): AuthState = AuthState(
        enabled = json.optBoolean("enabled", true),
        authenticated = json.optBoolean("authenticated", false),
        username = json.optStringOrNull("username"),
        csrfToken = json.optString("csrf_token", "")
    )

    /**
     * Only GET is retried: three attempts for GET, one for every other method. Only an IOException
     * triggers a retry. After failed attempt k, counting from 0, the thread sleeps 300 * (k + 1)
     * ms, so 300 ms and then 600 ms. There is no sleep after the last attempt, whose exception is
     * rethrown. Other exceptions escape on the first attempt.
     */
    private fun request(
        method: String,
        path: String,
        body: String? = null,
        connectTimeoutMillis: Int = 15_000,
        readTimeoutMillis: Int = 120_000
    ): String {
        val attempts = if (method == "GET") 3 else 1
        var lastFailure: IOException? = null
        repeat(attempts) { index ->
            try {
                return requestOnce(method, path, body, connectTimeoutMillis, readTimeoutMillis)
            } catch (failure: IOException) {
                lastFailure = failure
                if (index < attempts - 1) Thread.sleep(300L * (index + 1))
            }
        }
        // By this point at least one attempt has failed and set lastFailure; the fallback only
        // satisfies the nullable type.
        throw lastFailure ?: IOException("请求未执行")
    }

    /**
     * A fresh connection is opened for each attempt, so the cookie header and CSRF token are
     * re-read from the jar on every retry.
     */
    private fun requestOnce(
        method: String,
        path: String,
        body: String?,
        connectTimeoutMillis: Int,
        readTimeoutMillis: Int
    ): String {
        val connection = (URL(resolve(path)).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = connectTimeoutMillis
            readTimeout = readTimeoutMillis
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", userAgent)
            // The Cookie header is set only when the jar returns one.
            val cookieHeader = cookieJar.cookieHeader()
            if (cookieHeader != null) setRequestProperty("Cookie", cookieHeader)

            // Only methods other than GET and HEAD enable output and get the JSON content type and
            // CSRF header, so GET requests never carry the token.
            if (method != "GET" && method != "HEAD") {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                cookieJar.csrfToken()?.let { setRequestProperty("X-CSRF-Token", it) }
            }
        }
        try {
            // A null body writes nothing. Callers pass "{}" for POSTs that have no fields.
            if (body != null) {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            return connection.readResponse()
        } finally {
            // Runs on success and on every exception, so no connection outlives this call.
            connection.disconnect()
        }
    }

    /**
     * Reading responseCode makes the connection send the request and receive the headers. The
     * contract version is checked next, then cookies are stored, and only then is the body read. A
     * non-2xx status becomes a HengjianApiException carrying the JSON detail field, or a message
     * with the HTTP code.
     */
    private fun HttpURLConnection.readResponse(): String {
        val code = responseCode
        // The contract version is checked before any cookies are stored.
        validateContractVersion(requireSuccessHeader = false)
        cookieJar.storeCookies(setCookieHeaders())
        // errorStream can be null, for example when the error has no body; the text then becomes
        // empty.
        val stream = if (code in 200..299) inputStream else errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            // A body that isn't JSON makes JSONObject throw, and runCatching turns that into an
            // empty detail. For example, HTTP 502 with an HTML page yields the message with code
            // 502.
            val detail = runCatching { JSONObject(text).optString("detail") }.getOrDefault("")
            throw HengjianApiException(detail.ifBlank { "请求失败：HTTP $code" })
        }
        return text
    }

    /**
     * Trailing slashes of baseUrl are stripped before the path is appended. toASCIIString escapes
     * any non-ASCII characters, and URI throws on characters that are illegal in a URI.
     */
    private fun resolve(path: String): String =
        URI(baseUrl.trimEnd('/') + path).toASCIIString()

    /**
     * Makes a single attempt with a 180 s read timeout. The steps are: write the body, call
     * onRequestSent, read responseCode, check the contract version with the success header
     * required, store cookies, then parse server-sent events on a 2xx status. onEvent is called
     * synchronously on the reading thread for every decoded event.
     */
    private fun streamRequest(
        path: String,
        contentType: String,
        writeBody: (OutputStream) -> Unit,
        onRequestSent: () -> Unit,
        onEvent: (ChatStreamEvent) -> Unit
    ): ChatResult {
        val connection = (URL(resolve(path)).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 180_000
            doOutput = true
            setRequestProperty("Accept", "text/event-stream")
            setRequestProperty("User-Agent", userAgent)
            setRequestProperty("Content-Type", contentType)
            cookieJar.cookieHeader()?.let { setRequestProperty("Cookie", it) }
            cookieJar.csrfToken()?.let { setRequestProperty("X-CSRF-Token", it) }
        }
        try {
            // use closes the output stream after writeBody, so the body is complete before the
            // response is read. An exception in writeBody skips onRequestSent.
            connection.outputStream.use(writeBody)
            onRequestSent()
            val code = connection.responseCode
            // Unlike readResponse, the check here passes requireSuccessHeader = true.
            connection.validateContractVersion(requireSuccessHeader = true)
            cookieJar.storeCookies(connection.setCookieHeaders())
            if (code in 200..299) {
                // Holds the latest done or superseded event. A later one replaces an earlier one,
                // and events after it still reach onEvent.
                var result: ChatResult? = null
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    val eventLines = mutableListOf<String>()
                    while (true) {
                        // readLine returns null at end of stream, which flushes any pending lines
                        // as a last event before the loop breaks.
                        val line = reader.readLine()
                        if (line == null || line.isBlank()) {
                            // A blank line ends an event; only EOF stops reading.
                            if (eventLines.isNotEmpty()) {
                                // decode may return null; the collected lines are then dropped
                                // without calling onEvent.
                                val event = SseEventDecoder.decode(eventLines)
                                eventLines.clear()
                                if (event != null) {
                                    onEvent(event)
                                    if (event.type == "done" || event.type == "superseded") {
                                        // The answer is the event content, or its message when
                                        // content is blank.
                                        result = ChatResult(
                                            answer = event.content.ifBlank { event.message },
                                            model = event.model,
                                            messageId = event.messageId,
                                            userMessageId = event.userMessageId,
                                            artifacts = event.artifacts,
                                            sources = event.sources
                                        )
                                    }
                                }
                            }
                            if (line == null) break
                            continue
                        }
                        // SSE comment lines are skipped.
                        if (line.startsWith(':')) continue
                        // Raw field lines are collected until a blank line and then handed to
                        // SseEventDecoder together.
                        eventLines += line
                    }
                }
                // Reaching the end of the stream without a done or superseded event counts as an
                // early close.
                return result
                    ?: throw HengjianApiException("恒见回复连接提前结束，请稍后刷新")
            }
            // The error body is handled like readResponse: the JSON detail field if present,
            // otherwise the HTTP code.
            val text = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val detail = runCatching { JSONObject(text).optString("detail") }.getOrDefault("")
            throw HengjianApiException(detail.ifBlank { "请求失败：HTTP $code" })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns a file in the app cache, downloading only when no matching cached copy exists. First
     * checks that the id is non-blank, the status is ready and the declared size is within 250
     * MiB. It then downloads to a .part temp file, checks size and SHA-256, and renames it over
     * the target. Runs blocking on the calling thread.
     */
    fun downloadArtifact(context: Context, artifact: HengjianArtifact): File {
        require(artifact.id.isNotBlank()) { "产物编号为空" }
        if (artifact.status != "ready") throw HengjianApiException("产物尚未生成完成")
        if (artifact.sizeBytes > MAX_ARTIFACT_BYTES) {
            throw HengjianApiException("产物超过手机下载上限")
        }

        val directory = File(context.cacheDir, "generated-artifacts")
        directory.mkdirs()
        val fileName = safeArtifactFileName(artifact.fileName, artifact.kind)
        // The cached file name is prefixed with part of the artifact id.
        val target = File(directory, "${artifact.id.take(20)}-$fileName")
        // A cached file is reused only if matches accepts it. A file without a declared size or
        // hash is reused as it is.
        if (target.isFile && artifact.matches(target)) return target

        // The name starts with a dot and the first 12 id characters, and createTempFile adds a
        // random part so concurrent downloads get distinct files.
        val temporary = File.createTempFile(".${artifact.id.take(12)}-", ".part", directory)
        val connection = (URL(resolve(HengjianApiContract.Artifacts.download(artifact.id))).openConnection() as HttpURLConnection)
            .apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 180_000
                // Asks for the artifact's MIME type, or octet-stream when it is blank.
                setRequestProperty("Accept", artifact.mimeType.takeIf(String::isNotBlank) ?: "application/octet-stream")
                setRequestProperty("User-Agent", userAgent)
                cookieJar.cookieHeader()?.let { setRequestProperty("Cookie", it) }
            }
        try {
            val code = connection.responseCode
            // This path stores cookies but does not call validateContractVersion, unlike the JSON
            // and stream calls.
            cookieJar.storeCookies(connection.setCookieHeaders())
            if (code !in 200..299) {
                val detail = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    .orEmpty()
                throw HengjianApiException(
                    runCatching { JSONObject(detail).optString("detail") }
                        .getOrDefault("")
                        .ifBlank { "产物下载失败：HTTP $code" }
                )
            }
            // contentLengthLong is -1 when the length is unknown, which passes this check; the
            // running count below still enforces the limit.
            if (connection.contentLengthLong > MAX_ARTIFACT_BYTES) {
                throw HengjianApiException("产物超过手机下载上限")
            }
            val downloadedBytes = connection.inputStream.use { rawInput ->
                FileOutputStream(temporary).buffered().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        val count = rawInput.read(buffer)
                        if (count < 0) break
                        total += count
                        // The limit is checked before each write, so the temp file never holds
                        // more than 262,144,000 bytes.
                        if (total > MAX_ARTIFACT_BYTES) {
                            throw HengjianApiException("产物超过手机下载上限")
                        }
                        output.write(buffer, 0, count)
                    }
                    // total is returned from inside use, and the buffered output is closed before
                    // it leaves, so every byte is flushed before the size and hash checks.
                    total
                }
            }
            // An empty download is rejected even when the declared size is 0.
            if (downloadedBytes <= 0) throw HengjianApiException("服务器返回了空产物")
            // The size is compared only when the declared size is positive.
            if (artifact.sizeBytes > 0 && downloadedBytes != artifact.sizeBytes) {
                throw HengjianApiException("产物下载不完整，请重试")
            }
            // The hash is checked only when one is declared, and it is compared against the
            // lowercased expected value.
            if (artifact.sha256.isNotBlank() &&
                temporary.sha256() != artifact.sha256.lowercase(Locale.ROOT)
            ) {
                throw HengjianApiException("产物完整性校验失败，请重试")
            }
            // The old target is removed first, because File.renameTo can fail when the destination
            // already exists.
            if (target.exists() && !target.delete()) {
                throw HengjianApiException("无法更新本地产物缓存")
            }
            if (!temporary.renameTo(target)) {
                throw HengjianApiException("无法保存下载的产物")
            }
            return target
        } finally {
            connection.disconnect()
            // After a successful rename the temp file no longer exists, so this deletes only
            // partial or rejected downloads.
            if (temporary.exists()) temporary.delete()
        }
    }

    /**
     * Gets the artifact through downloadArtifact, reusing the cache, and copies it into the chosen
     * document opened with mode "wt" (write, truncate). It then reads the destination back to
     * verify size and hash against the artifact.
     */
    fun saveArtifact(context: Context, artifact: HengjianArtifact, destination: Uri) {
        val source = downloadArtifact(context, artifact)
        val resolver = context.contentResolver
        val output = resolver.openOutputStream(destination, "wt")
            ?: throw HengjianApiException("无法写入所选本地文件")
        try {
            // Copy failures are rewrapped with the original message or class name. Failures from
            // downloadArtifact above escape unchanged.
            output.use { source.inputStream().use { it.copyTo(output) } }
        } catch (failure: Exception) {
            throw HengjianApiException("保存到本地失败：${failure.message ?: failure.javaClass.simpleName}")
        }
        // Reading the destination back checks what the provider actually stored, not just what was
        // written to the stream.
        val written = resolver.openInputStream(destination)?.buffered()?.use { it.measureAndSha256() }
            ?: throw HengjianApiException("无法校验已保存的本地文件")
        if (artifact.sizeBytes > 0 && written.first != artifact.sizeBytes) {
            throw HengjianApiException("本地文件大小校验失败，请重新下载")
        }
        if (artifact.sha256.isNotBlank() && written.second != artifact.sha256.lowercase(Locale.ROOT)) {
            throw HengjianApiException("本地文件完整性校验失败，请重新下载")
        }
    }

    /**
     * Size is compared only when positive and the hash only when non-blank, so an artifact
     * declaring neither matches any file.
     */
    private fun HengjianArtifact.matches(file: File): Boolean {
        if (sizeBytes > 0 && file.length() != sizeBytes) return false
        return sha256.isBlank() || file.sha256() == sha256.lowercase(Locale.ROOT)
    }

    private fun File.sha256(): String = inputStream().buffered().use { input ->
        input.measureAndSha256().second
    }

    private companion object {
        /**
         * 250 * 1024 * 1024 = 262,144,000 bytes, used for the declared size, the Content-Length
         * and the running byte count alike.
         */
        const val MAX_ARTIFACT_BYTES = 250L * 1024L * 1024L
    }

}
