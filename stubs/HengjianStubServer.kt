// Stand-in for the Hengjian (P57) server, which can't be had: a small in-memory HTTP/SSE server on 127.0.0.1 for tests and the start command.
package cn.daltelix.hengjian.stubs

import cn.daltelix.hengjian.android.HengjianApiContract as C
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class HengjianStubServer(dataFile: File = File("stubs/stub-data.json")) : AutoCloseable {
    private class Fail(val code: Int, val detail: String) : Exception(detail)
    private class Abort : RuntimeException("stream cut on purpose")
    private class Session(val username: String, val csrf: String)
    private class Conv(val id: String, val title: String, var updatedAt: String, var lastRow: Long)
    private class Upload(val name: String, val type: String, val bytes: ByteArray)
    private class Reply(val content: String, val artifacts: List<JSONObject>, val sources: JSONArray, val improvement: JSONObject?)

    private val lock = Any()
    private val started = Instant.now()
    private val data = JSONObject(dataFile.readText(Charsets.UTF_8))
    private val accounts = list("accounts")
    private val memories = list("memories").onEach { it.put("updated_at", "$started") }
    private val candidates = list("memory_candidates").onEach { it.put("created_at", "$started") }
    private val materials = list("materials").onEach { it.put("created_at", "$started") }
    private val improvements = list("improvements").onEach { it.put("created_at", "$started") }
    private val tasks = list("tasks").onEach { t -> t.remove("due_in_minutes")?.let { t.put("due_at", at(it)) } }
    private val reminders = list("reminders").onEach { it.put("due_at", at(it.remove("due_in_minutes") ?: 0)) }
    private val emails = list("emails").onEach { it.put("received_at", at(-(it.remove("received_minutes_ago") as Number).toLong())) }
    private val sessions = HashMap<String, Session>()
    private val convs = LinkedHashMap<String, Conv>()
    private val messages = ArrayList<JSONObject>()
    private val runs = ArrayList<JSONObject>()
    private val files = HashMap<String, Pair<JSONObject, ByteArray>>()
    private val seen = ArrayList<String>()
    private var rowid = 0L

    /** Test hook: the next stream sends `accepted`, then drops the connection; the reply is still finished. */
    @Volatile var breakNextStream = false
    /** Test hook: the next chat request fails with HTTP 500 before anything is stored. */
    @Volatile var rejectNextChat = false

    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "hengjian-stub").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        executor = this@HengjianStubServer.executor
        createContext("/") { handle(it) }
    }
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    fun start(): HengjianStubServer = apply { server.start() }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    fun requests(): List<String> = synchronized(lock) { seen.toList() }

    fun addEmail(id: String, sender: String, subject: String, body: String) = synchronized(lock) {
        val account = emails.firstOrNull()?.optString("account_id") ?: "owner-mail"
        emails += JSONObject().put("id", id).put("account_id", account).put("sender", sender).put("subject", subject)
            .put("received_at", "${Instant.now()}").put("body", body).put("attachments", JSONArray())
    }

    fun seedConversation(title: String, turns: Int): String = synchronized(lock) {
        val conv = newConv(title)
        for (i in 1..turns) {
            val text = "第 $i 条消息"
            val user = addMessage(conv, "user", text)
            finish(conv, user, newRun(user), compose(text, null))
        }
        conv.id
    }

    private fun list(name: String): MutableList<JSONObject> =
        data.optJSONArray(name)?.let { a -> MutableList(a.length()) { a.getJSONObject(it) } } ?: mutableListOf()

    private fun at(minutes: Any): String = started.plusSeconds((minutes as Number).toLong() * 60).toString()

    private fun newId(prefix: String) = "$prefix-" + UUID.randomUUID().toString().take(8)

    private fun token() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

    private fun pick(o: JSONObject, vararg keys: String) =
        JSONObject().apply { keys.forEach { k -> if (o.has(k)) put(k, o.get(k)) } }

    private fun array(items: List<JSONObject>) = JSONArray().apply { items.forEach { put(it) } }

    private fun find(items: List<JSONObject>, id: String, what: String) =
        items.firstOrNull { it.optString("id") == id } ?: throw Fail(404, "${what}不存在")

    private fun byStatus(items: List<JSONObject>, status: String?) =
        items.filter { status == null || status == "all" || it.optString("status") == status }

    private fun handle(ex: HttpExchange) {
        ex.responseHeaders.add(C.ApiVersionHeader, C.ApiVersion)
        ex.responseHeaders.add(C.SseVersionHeader, C.SseVersion)
        val uri = ex.requestURI
        synchronized(lock) { seen += "${ex.requestMethod} ${uri.rawPath}" + (uri.rawQuery?.let { "?$it" } ?: "") }
        try {
            route(ex, ex.requestMethod, uri.rawPath, query(uri.rawQuery))
        } catch (abort: Abort) {
            throw abort // not closed: the JDK server then drops the socket without ending the chunked body
        } catch (failure: Exception) {
            val (code, detail) = if (failure is Fail) failure.code to failure.detail else 500 to "服务端内部错误"
            runCatching { send(ex, code, JSONObject().put("detail", detail)) }
        }
        ex.close()
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(ex: HttpExchange, code: Int, body: Any, type: String = "application/json; charset=utf-8") {
        val bytes = body as? ByteArray ?: body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun session(ex: HttpExchange): Session? {
        val id = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("hengjian_session=") }?.substringAfter('=') ?: return null
        return synchronized(lock) { sessions[id] }
    }

    private fun authJson(s: Session?) = JSONObject().put("enabled", true).put("authenticated", s != null)
        .apply { if (s != null) put("username", s.username).put("csrf_token", s.csrf) }

    /** The id in [path] when it has the shape of [route] (a contract route builder), else null. */
    private fun idIn(path: String, route: (String) -> String): String? {
        val (pre, post) = route("\u0000").split("\u0000")
        if (!path.startsWith(pre) || !path.endsWith(post) || path.length <= pre.length + post.length) return null
        return path.substring(pre.length, path.length - post.length).takeIf { '/' !in it }?.let { URLDecoder.decode(it, "UTF-8") }
    }

    private fun route(ex: HttpExchange, method: String, path: String, q: Map<String, String>) {
        val get = method == "GET"
        if (get && path == C.Auth.Status) return send(ex, 200, authJson(session(ex)))
        val body = if (get) ByteArray(0) else ex.requestBody.readBytes()
        fun json() = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrElse { throw Fail(400, "请求内容不是有效的 JSON") }
        if (method == "POST" && path == C.Auth.Login) return login(ex, json())
        val s = session(ex) ?: throw Fail(401, "请先登录")
        if (!get && ex.requestHeaders.getFirst("X-CSRF-Token") != s.csrf) throw Fail(403, "CSRF 校验失败，请重新登录")
        if (!get && path == C.Chat.Stream) return chat(ex, json().let { j -> j.keys().asSequence().associateWith { j.optString(it) } }, null)
        if (!get && path == C.Chat.SendWithFileStream) return multipart(ex, body).let { (fields, upload) -> chat(ex, fields, upload) }
        if (get) idIn(path, C.Artifacts::download)?.let { id ->
            val (meta, bytes) = synchronized(lock) { files[id] } ?: throw Fail(404, "产物不存在")
            return send(ex, 200, bytes, meta.getString("mime_type"))
        }
        val limit = q["limit"]?.toIntOrNull() ?: 100
        val result: Any = synchronized(lock) {
            if (!get) {
                idIn(path, C.Chat::feedback)?.let { return@synchronized feedback(it, json()) }
                idIn(path, C.Improvement::status)?.let { return@synchronized improvementStatus(it, json().optString("status")) }
                idIn(path, C.Improvement::rollback)?.let { return@synchronized rollback(it) }
                idIn(path, C.Memory::candidateStatus)?.let { return@synchronized candidateStatus(it, json().optString("status")) }
            } else idIn(path, C.Email::message)?.let { id -> return@synchronized find(emails, id, "邮件") }
            when {
                !get && path == C.Auth.Logout -> {
                    sessions.values.remove(s)
                    ex.responseHeaders.add("Set-Cookie", "hengjian_session=; Max-Age=0; Path=/")
                    ex.responseHeaders.add("Set-Cookie", "hengjian_csrf=; Max-Age=0; Path=/")
                    authJson(null)
                }
                get && path == C.Capability.Capabilities -> data.getJSONObject("capabilities")
                get && path == C.Chat.Conversations -> array(convs.values.sortedByDescending { it.lastRow }.take(limit).map { c ->
                    JSONObject().put("id", c.id).put("title", c.title).put("updated_at", c.updatedAt)
                        .put("message_count", messages.count { it.getString("conversation_id") == c.id })
                })
                get && path == C.Chat.Messages -> {
                    val before = q["before_rowid"]?.toLongOrNull() ?: Long.MAX_VALUE
                    array(messages.filter { m -> q["conversation_id"].let { it == null || it == m.getString("conversation_id") } && m.getLong("rowid") < before }.takeLast(limit))
                }
                get && path == C.Runs.List -> array(runs.filter { r -> q["message_id"].let { it == null || it == r.getString("message_id") } }.reversed().take(limit))
                get && path == C.Improvement.List -> array(byStatus(improvements, q["status"]).take(limit))
                get && path == C.Memory.Candidates -> array(byStatus(candidates, q["status"]).take(limit))
                get && path == C.Memory.Memories -> array(byStatus(memories, q["status"]))
                get && path == C.Materials.List -> array(materials)
                get && path == C.Work.Tasks -> array(tasks.filter { t ->
                    val st = t.optString("status")
                    when (q["status"]) { null, "all" -> true; "active" -> st != "done" && st != "cancelled"; else -> st == q["status"] }
                }.take(limit))
                !get && path == C.Work.Tasks -> createTask(json())
                get && path == C.Work.Reminders -> {
                    val until = Instant.now().plusSeconds((q["within_minutes"]?.toLongOrNull() ?: 1440) * 60)
                    array(reminders.filter { Instant.parse(it.getString("due_at")) <= until }.map { pick(it, "id", "title", "due_at", "reminder_status") })
                }
                get && path == C.Mobile.Notifications -> {
                    val since = Instant.now().minusSeconds((q["within_minutes"]?.toLongOrNull() ?: 1440) * 60)
                    JSONObject().put("generated_at", "${Instant.now()}").put("emails", array(emails.filter { Instant.parse(it.getString("received_at")) >= since }
                        .map { pick(it, "id", "account_id", "sender", "subject", "received_at") }))
                }
                else -> throw Fail(404, "接口不存在")
            }
        }
        send(ex, 200, result)
    }

    private fun login(ex: HttpExchange, body: JSONObject) {
        val username = body.optString("username")
        if (accounts.none { it.optString("username") == username && it.optString("password") == body.optString("password") }) {
            throw Fail(401, "账号或密码错误")
        }
        val s = Session(username, token())
        val id = token()
        synchronized(lock) { sessions[id] = s }
        ex.responseHeaders.add("Set-Cookie", "hengjian_session=$id; Path=/; HttpOnly")
        ex.responseHeaders.add("Set-Cookie", "hengjian_csrf=${s.csrf}; Path=/")
        send(ex, 200, authJson(s))
    }

    private fun multipart(ex: HttpExchange, body: ByteArray): Pair<Map<String, String>, Upload?> {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("boundary=") }?.substringAfter('=')?.trim('"') ?: throw Fail(400, "缺少 multipart 边界")
        val fields = HashMap<String, String>()
        var upload: Upload? = null
        // ISO-8859-1 maps each byte to one char, so file bytes survive the split unchanged.
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1)) {
            val headEnd = part.indexOf("\r\n\r\n")
            if (part.startsWith("--") || headEnd < 0) continue
            val head = String(part.substring(0, headEnd).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            val content = part.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            fun param(name: String) = Regex("""\b$name="((?:[^"\\]|\\.)*)"""").find(head)?.groupValues?.get(1)?.replace(Regex("""\\(.)"""), "$1")
            val type = head.lines().firstOrNull { it.lowercase().startsWith("content-type:") }?.substringAfter(':')?.trim()
            val fileName = param("filename")
            if (fileName != null) upload = Upload(fileName, type ?: "application/octet-stream", content)
            else param("name")?.let { fields[it] = String(content, Charsets.UTF_8) }
        }
        if (upload == null) throw Fail(400, "缺少上传文件")
        return fields to upload
    }

    private fun chat(ex: HttpExchange, fields: Map<String, String>, upload: Upload?) {
        val text = fields["message"].orEmpty().trim()
        if (text.isBlank() && upload == null) throw Fail(400, "消息不能为空")
        var broken = false
        val (conv, user, run) = synchronized(lock) {
            if (rejectNextChat) {
                rejectNextChat = false
                throw Fail(500, "服务端暂时无法处理")
            }
            broken = breakNextStream.also { breakNextStream = false }
            // Without a conversation id the latest conversation goes on; the first message starts one.
            val conv = fields["conversation_id"]?.takeIf { it.isNotBlank() }?.let { convs[it] ?: throw Fail(404, "对话不存在") }
                ?: convs.values.maxByOrNull { it.lastRow } ?: newConv(text.ifBlank { upload?.name.orEmpty() }.take(20))
            // An upload keeps its file name in the transcript, in the form the app shows while sending.
            val user = addMessage(conv, "user", listOfNotNull(text.ifBlank { null }, upload?.let { "附件：${it.name}" }).joinToString("\n"))
            Triple(conv, user, newRun(user))
        }
        val reply = compose(text, upload)
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun event(type: String, data: JSONObject) {
            out.write("event: $type\ndata: $data\n\n".toByteArray(Charsets.UTF_8))
            out.flush()
        }
        event("accepted", JSONObject().put("user_message_id", user.getString("id")).put("conversation_id", conv.id))
        if (broken) {
            thread(isDaemon = true) { Thread.sleep(300); synchronized(lock) { finish(conv, user, run, reply) } }
            throw Abort()
        }
        event("status", JSONObject().put("phase", "thinking").put("message", "正在生成回复…"))
        reply.content.chunked(12).forEach { event("delta", JSONObject().put("content", it)); Thread.sleep(5) }
        val done = synchronized(lock) { finish(conv, user, run, reply) }
        reply.improvement?.let { event("improvement", it) }
        event("done", done)
        out.close()
    }

    private fun newConv(title: String) = Conv(newId("conv"), title.ifBlank { "新对话" }, "${Instant.now()}", rowid).also { convs[it.id] = it }

    private fun newRun(user: JSONObject) =
        JSONObject().put("id", newId("run")).put("message_id", user.getString("id")).put("status", "running").also { runs += it }

    private fun addMessage(conv: Conv, role: String, content: String, model: String? = null, reply: Reply? = null): JSONObject {
        val now = "${Instant.now()}"
        conv.lastRow = ++rowid
        conv.updatedAt = now
        return JSONObject().put("id", newId("msg")).put("conversation_id", conv.id).put("role", role).put("content", content)
            .put("model", model).put("created_at", now).put("rowid", rowid)
            .put("artifacts", array(reply?.artifacts.orEmpty())).put("sources", reply?.sources ?: JSONArray())
            .also { messages += it }
    }

    /** Stores the assistant reply, its artifacts and improvement, marks the run succeeded; returns the `done` data. */
    private fun finish(conv: Conv, user: JSONObject, run: JSONObject, reply: Reply): JSONObject {
        val answer = addMessage(conv, "assistant", reply.content, MODEL, reply)
        reply.improvement?.let { improvements.add(0, it) }
        run.put("status", "succeeded")
        return JSONObject().put("content", reply.content).put("message_id", answer.getString("id"))
            .put("user_message_id", user.getString("id")).put("conversation_id", conv.id).put("model", MODEL)
            .put("artifacts", answer.getJSONArray("artifacts")).put("sources", answer.getJSONArray("sources"))
    }

    /** Computes the reply from the input: quotes it, describes an upload, draws a requested image, cites materials. */
    private fun compose(text: String, upload: Upload?): Reply {
        val lines = mutableListOf(if (text.isBlank()) "收到一个文件。" else "收到：「$text」（${text.length} 个字）。")
        upload?.let { f ->
            lines += "文件「${f.name}」：${f.bytes.size} 字节，类型 ${f.type}。"
            if (f.type.startsWith("text/")) lines += "内容开头：「${String(f.bytes, Charsets.UTF_8).trim().take(40)}」。"
        }
        val artifacts = listOf("请生成图片：", "请生成图片:").firstOrNull { text.startsWith(it) }?.let { prefix ->
            val prompt = text.removePrefix(prefix).trim()
            val bytes = png(prompt)
            val id = newId("art")
            val meta = JSONObject().put("id", id).put("kind", "image").put("file_name", "hengjian-$id.png").put("mime_type", "image/png")
                .put("size_bytes", bytes.size).put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
                .put("status", "ready").put("download_url", C.Artifacts.download(id)).put("preview_url", C.Artifacts.download(id))
            synchronized(lock) { files[id] = meta to bytes }
            lines += "已按提示「$prompt」生成图片 hengjian-$id.png（${bytes.size} 字节）。"
            listOf(meta)
        }.orEmpty()
        val cited = synchronized(lock) { materials.toList() }.filter { m ->
            m.optString("original_name").substringBeforeLast('.').let { it.isNotBlank() && text.contains(it) }
        }
        if (cited.isNotEmpty()) lines += "参考资料：" + cited.joinToString("、") { it.optString("original_name") } + "。"
        val improvement = text.takeIf { it.startsWith("改进：") }?.removePrefix("改进：")?.trim()?.takeIf { it.isNotBlank() }?.let {
            lines += "已记录改进建议，等待审核。"
            JSONObject().put("id", newId("imp")).put("title", it.take(20)).put("category", "response_style").put("scope", "global")
                .put("risk_level", "low").put("application_mode", "runtime_rule").put("suggestion", it)
                .put("rationale", "用户在对话中提出的改进").put("status", "pending").put("can_apply_runtime_rule", true)
                .put("rule_active", false).put("created_at", "${Instant.now()}")
        }
        val sources = array(cited.map {
            JSONObject().put("title", it.optString("original_name")).put("url", "").put("snippet", it.optString("purpose"))
                .put("provider", "P57").put("source_kind", "material").put("locator", it.optString("id")).put("credibility_label", "内部资料")
        })
        return Reply(lines.joinToString("\n"), artifacts, sources, improvement)
    }

    private fun png(prompt: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val rgb = prompt.hashCode() and 0xFFFFFF
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun feedback(id: String, body: JSONObject): JSONObject {
        val message = find(messages, id, "消息")
        val rating = body.optString("rating").ifBlank { throw Fail(400, "缺少评价") }
        message.put("feedback_rating", rating)
        return JSONObject().put("message", "反馈已记录：$rating")
    }

    private fun improvementStatus(id: String, status: String): JSONObject {
        val item = find(improvements, id, "改进建议")
        when (status) {
            "approved" -> item.put("status", status).put("rule_active", item.optBoolean("can_apply_runtime_rule"))
            "rejected" -> item.put("status", status).put("rule_active", false)
            else -> throw Fail(400, "不支持的状态：$status")
        }
        return JSONObject().put("message", "改进建议已更新：$status")
    }

    private fun rollback(id: String): JSONObject {
        val item = find(improvements, id, "改进建议")
        if (!item.optBoolean("rule_active")) throw Fail(400, "该改进没有生效中的规则")
        item.put("rule_active", false).put("status", "rolled_back")
        return JSONObject().put("message", "改进规则已撤销")
    }

    private fun candidateStatus(id: String, status: String): JSONObject {
        val item = find(candidates, id, "记忆候选")
        if (status != "confirmed" && status != "rejected") throw Fail(400, "不支持的状态：$status")
        if (item.optString("status") != "pending") throw Fail(400, "该候选已处理")
        item.put("status", status)
        if (status == "confirmed") {
            memories += JSONObject().put("id", newId("mem")).put("content", item.optString("content"))
                .put("source", item.optString("source")).put("status", "active").put("updated_at", "${Instant.now()}")
        }
        return JSONObject().put("status", status)
    }

    private fun createTask(body: JSONObject): JSONObject {
        val title = body.optString("title").trim().ifBlank { throw Fail(400, "任务标题不能为空") }
        return JSONObject().put("id", newId("task")).put("title", title).put("description", body.optString("description"))
            .put("status", body.optString("status").ifBlank { "inbox" }).put("priority", body.optInt("priority", 2))
            .put("next_action", "").also { tasks.add(0, it) }
    }

    private companion object {
        const val MODEL = "hengjian-stub"
    }
}
