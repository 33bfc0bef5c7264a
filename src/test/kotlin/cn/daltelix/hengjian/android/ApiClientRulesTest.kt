/*
 * Tests the HTTP client against a raw loopback socket that the test scripts itself, one connection
 * at a time. A daemon thread accepts each connection, reads the request line, headers and body,
 * and records the request line. It then asks `answer` for a reply, passing the running request
 * count; a null reply closes the socket without a response. Each test sets `answer` and drives one
 * client call, then checks the returned value, the exception message, or the recorded `requests`.
 * These cover GET-only retries, mapping errors and version headers to messages, stream
 * termination, and artifact size, digest and caching checks.
 */
package cn.daltelix.hengjian.android

import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client against a raw socket that answers each connection as the test says (null closes it unanswered). */
@RunWith(RobolectricTestRunner::class)
class ApiClientRulesTest {
    /**
     * The accept thread appends to this list while the test thread reads and clears it, so the
     * list must be safe to use from both threads.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Receives the 1-based count of requests recorded so far, including the current one. It
     * returns the full raw HTTP response to write, or null to close the connection with no reply.
     */
    private var answer: (Int) -> String? = { null }
    /**
     * Port 0 lets the OS pick a free port, and the socket accepts only loopback connections; the
     * client below reads the chosen port from `localPort`.
     */
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val api = HengjianApiClient(baseUrl = "http://127.0.0.1:${socket.localPort}")

    init {
        // The loop ends only when `accept` throws. That happens after `close()` shuts the socket
        // in `@After`, so each test instance's thread stops with its socket.
        thread(isDaemon = true) {
            while (true) {
                val connection = runCatching { socket.accept() }.getOrNull() ?: break
                connection.use {
                    val input = it.getInputStream().bufferedReader()
                    // A connection that closes before sending a request line is dropped without
                    // being recorded or counted.
                    val requestLine = input.readLine() ?: return@use
                    var length = 0
                    while (true) {
                        val line = input.readLine() ?: break
                        if (line.isEmpty()) break
                        if (line.startsWith("Content-Length:", ignoreCase = true)) length = line.substringAfter(':').trim().toInt()
                    }
                    // Consumes the body the header announced, so the whole request is read before
                    // the reply is written.
                    repeat(length) { input.read() }
                    // The request is recorded before `answer` is called, so the count it receives
                    // already includes this request.
                    requests += requestLine
                    answer(requests.size)?.let { response -> it.getOutputStream().write(response.toByteArray()) }
                }
            }
        }
    }

    @After
    fun close() = socket.close()

    /**
     * Content-Length counts UTF-8 bytes, not characters, so bodies with Chinese text are measured
     * correctly. By default the response declares API version 1 and SSE version 1; tests pass
     * other `headers` to drop or change them.
     */
    private fun http(status: String, body: String, headers: String = "X-Hengjian-API-Version: 1\r\nX-Hengjian-SSE-Version: 1\r\n") =
        "HTTP/1.1 $status\r\n${headers}Content-Length: ${body.toByteArray().size}\r\nConnection: close\r\n\r\n$body"

    /**
     * Returns null when the call succeeds, otherwise the thrown exception's message.
     */
    private fun failure(block: suspend () -> Unit): String? = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test
    fun onlyGetIsRetriedAfterConnectionFailures() {
        // The first two connections close unanswered and the third gets `[]`. An empty list coming
        // back therefore shows the GET was attempted three times.
        answer = { count -> if (count <= 2) null else http("200 OK", "[]") }
        assertEquals(emptyList<HengjianConversation>(), runBlocking { api.conversations() })
        requests.clear()
        // After the clear, the count starts again at 1, so a third POST attempt would get a 200
        // and `failure` would return null. A non-null failure with at most two recorded POSTs
        // shows the POST is not retried until it succeeds.
        assertTrue(failure { api.feedback("m1", "down") } != null)
        assertTrue(requests.all { it.startsWith("POST") })
        assertTrue(requests.size <= 2)
    }

    @Test
    fun errorsAndContractVersionsBecomeMessages() {
        // On an error status, a JSON `detail` field becomes the exception message as written.
        answer = { http("404 Not Found", "{\"detail\":\"对话不存在\"}") }
        assertEquals("对话不存在", failure { api.messages() })
        // A body that is not JSON falls back to a generic message that carries the status code.
        answer = { http("500 Server Error", "oops") }
        assertEquals("请求失败：HTTP 500", failure { api.capabilities() })
        // A declared API version other than 1 is rejected even though the response is 200.
        answer = { http("200 OK", "{}", headers = "X-Hengjian-API-Version: 2\r\n") }
        assertEquals("恒见服务端接口版本不兼容，请更新应用", failure { api.authStatus() })
        // With no version headers at all, an ordinary JSON response is still accepted and parsed.
        answer = { http("200 OK", "{\"enabled\":false}", headers = "") }
        assertEquals(AuthState(enabled = false), runBlocking { api.authStatus() })
    }

    @Test
    fun streamNeedsItsVersionAndATerminalEvent() {
        val events = mutableListOf<String>()
        fun send() = runBlocking { api.sendChatStream("hi", null, {}, { events += it.type }) }
        // The stream has a status event, a `:` comment line (skipped) and a delta, but no terminal
        // event. The call fails with an early-end message, yet the two events were already passed
        // to the callback.
        answer = { http("200 OK", "event: status\ndata: {\"message\":\"思考中\"}\n\n: comment\n\nevent: delta\ndata: {\"content\":\"半\"}\n\n") }
        assertEquals("恒见回复连接提前结束，请稍后刷新", failure { send() })
        assertEquals(listOf("status", "delta"), events)
        // A later `superseded` event replaces the `done` result's answer and message id. The last
        // block has no closing blank line and is still decoded when the stream ends.
        answer = { http("200 OK", "event: done\ndata: {\"content\":\"\",\"message\":\"旧\"}\n\nevent: superseded\ndata: {\"content\":\"新\",\"message_id\":\"m2\"}\n") }
        val result = send()
        assertEquals("新" to "m2", result.answer to result.messageId)
        // Streaming also needs the SSE version header. With only the API version present, the call
        // fails asking the user to retry.
        answer = { http("200 OK", "event: done\ndata: {}\n\n", headers = "X-Hengjian-API-Version: 1\r\n") }
        assertEquals("恒见服务端未声明接口版本，请稍后重试", failure { send() })
        answer = { http("409 Conflict", "{\"detail\":\"对话正忙\"}") }
        assertEquals("对话正忙", failure { send() })
    }

    /**
     * The expected digest is lowercase hex, but the artifact declares it in uppercase, so the
     * digest check must ignore case.
     */
    @Test
    fun artifactsAreCheckedForSizeAndDigestAndCached() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val bytes = "artifact-bytes"
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()).joinToString("") { "%02x".format(it) }
        val artifact = HengjianArtifact("art-1", "image", "../图 1.png", "image/png", bytes.length.toLong(), sha.uppercase(), "ready", "", null)
        answer = { http("200 OK", bytes) }
        val file = api.downloadArtifact(context, artifact)
        assertEquals(bytes, file.readText())
        // The path part of `../图 1.png` is dropped and the artifact id is prefixed, so the file
        // stays in the cache folder.
        assertEquals("art-1-图 1.png", file.name)
        // The second download returns the cached file, and `requests` stays at 1, so no new
        // request was made.
        assertEquals(file, api.downloadArtifact(context, artifact))
        assertEquals(1, requests.size)
        // Removing the cached file makes every later case download again instead of reusing it.
        file.delete()

        fun failure(artifact: HengjianArtifact) = runCatching { api.downloadArtifact(context, artifact) }.exceptionOrNull()?.message
        // The body is 14 bytes, but 99 are declared, so the size check fails.
        assertEquals("产物下载不完整，请重试", failure(artifact.copy(sizeBytes = 99)))
        assertEquals("产物完整性校验失败，请重试", failure(artifact.copy(sha256 = "0".repeat(64))))
        // These two cases fail on declared metadata: an artifact that is not ready yet, and a
        // declared size one byte over 250 MiB.
        assertEquals("产物尚未生成完成", failure(artifact.copy(status = "running")))
        assertEquals("产物超过手机下载上限", failure(artifact.copy(sizeBytes = 250L * 1024 * 1024 + 1)))
        answer = { http("200 OK", "") }
        // A zero-length body is rejected even when the declared size is zero.
        assertEquals("服务器返回了空产物", failure(artifact.copy(sizeBytes = 0, sha256 = "")))
        // Failed downloads leave no `.part` temporary files behind in the artifact cache folder.
        assertTrue(context.cacheDir.resolve("generated-artifacts").listFiles()!!.none { it.name.endsWith(".part") })
    }
}
