/*
 * Unit-tests the chat rules that have no UI: decoding SSE event blocks, regrouping assistant text
 * into display paragraphs, and merging server and local message lists after a sync or a recovered
 * stream. It also checks how exceptions become user-facing text, and the small composer and
 * auto-scroll decisions. Every case calls one top-level function or decoder directly with
 * hand-built inputs and compares its output.
 */
package cn.daltelix.hengjian.android

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    /**
     * Builds a user message whose content defaults to its id. `rowId` is the server cursor
     * position; a local placeholder has none.
     */
    private fun message(id: String, rowId: Long? = null, pending: Boolean = false, content: String = id) =
        HengjianMessage(id, "user", content, null, null, null, pending = pending, cursorRowId = rowId)

    @Test
    fun sseBlocksDecodeIntoEvents() {
        // The two `data:` lines are joined into a single JSON object before parsing. In the
        // artifacts array, the non-object entry `1` is skipped, and `size_bytes` becomes a Long.
        val event = SseEventDecoder.decode(listOf("event: done", "data: {\"content\":\"a\",", "data: \"message_id\":\"m1\",\"artifacts\":[{\"id\":\"x\",\"size_bytes\":5},1]}"))!!
        assertEquals("done", event.type)
        assertEquals("a", event.content)
        assertEquals("m1", event.messageId)
        assertEquals(listOf("x"), event.artifacts.map { it.id })
        assertEquals(5L, event.artifacts.single().sizeBytes)
        // A block with no `event:` line gets the type `message`.
        assertEquals("message", SseEventDecoder.decode(listOf("data: {}"))!!.type)
        // A block is rejected when it has no data, when the data is a JSON array rather than an
        // object, or when the JSON is malformed.
        assertNull(SseEventDecoder.decode(listOf("event: done")))
        assertNull(SseEventDecoder.decode(listOf("data: [1]")))
        assertNull(SseEventDecoder.decode(listOf("data: {broken")))
        val improvement = SseEventDecoder.decode(listOf("event: improvement", "data: {\"id\":\"i1\",\"status\":\"pending\",\"can_apply_runtime_rule\":true}"))!!.improvement!!
        assertEquals("i1", improvement.id)
        assertTrue(improvement.canApplyRuntimeRule)
        // Improvement fields are read only from `improvement` events, even when the data holds an
        // id.
        assertNull(SseEventDecoder.decode(listOf("event: status", "data: {\"id\":\"i1\"}"))!!.improvement)
    }

    @Test
    fun assistantTextIsRegroupedIntoBlocks() {
        val text = "第一行\r\n第二行\rword\nnext\n\n# 标题\n- 项目\n1. 步骤\n```kotlin\nval a = 1\n\n```\n尾段"
        // CRLF and lone CR count as line breaks. Wrapped lines in one paragraph are joined: CJK
        // text with no space, and Latin words with one space (`word next`). Headings, list items
        // and numbered items each become their own paragraph. Text inside a code fence, including
        // its blank line, is kept as written.
        assertEquals("第一行第二行word next\n\n# 标题\n\n- 项目\n\n1. 步骤\n\n```kotlin\nval a = 1\n\n```\n\n尾段", formatAssistantDisplayText(text))
        // A fence that never closes is kept exactly as written.
        assertEquals("```\ncode", formatAssistantDisplayText("```\ncode"))
        assertEquals("", formatAssistantDisplayText(" \n\n "))
    }

    @Test
    fun synchronizedMessagesMergeByIdAndCursor() {
        // Server copies win for ids present on both sides, so `b` becomes `new`. The result is
        // ordered by row id, and `c` (row 3), which is only local, is kept. The pending
        // placeholder stays at the end, while the non-pending local message with no row id is
        // dropped.
        val merged = mergeSynchronizedMessages(
            serverMessages = listOf(message("b", 2, content = "new"), message("a", 1)),
            currentMessages = listOf(message("c", 3), message("b", 2, content = "old"), message("local-user-1", pending = true), message("local-user-2")),
        )
        assertEquals(listOf("a", "b", "c", "local-user-1"), merged.map { it.id })
        assertEquals("new", merged[1].content)
        // A local message with a row id comes before a server message that has none.
        assertEquals(listOf("x", "y"), mergeSynchronizedMessages(listOf(message("y")), listOf(message("x", 5))).map { it.id })
    }

    @Test
    fun recoveredMessagesKeepOnlyOtherActivePlaceholders() {
        val current = listOf("local-user-r1", "local-assistant-r1", "local-user-r2", "local-assistant-r2", "local-user-r3", "old").map { message(it) }
        // Placeholders for the recovered run `r1` are dropped. Those for `r2`, still active, stay,
        // and the server supplies `local-user-r2`. `r3` is not active and `old` is not a
        // placeholder, so both go.
        val merged = mergeRecoveredMessages(listOf(message("s1", 1), message("local-user-r2", 2)), current, "r1", setOf("r1", "r2"))
        assertEquals(listOf("s1", "local-user-r2", "local-assistant-r2"), merged.map { it.id })
    }

    @Test
    fun failuresBecomeUserFacingText() {
        // A blank message becomes a generic request-failed text. A server message is shown as
        // written. Timeout, unknown host and refused connection each get their own network hint.
        // Any other exception gets a generic operation-failed text.
        assertEquals("请求失败", HengjianApiException(" ").safeMessage())
        assertEquals("账号或密码错误", HengjianApiException("账号或密码错误").safeMessage())
        assertEquals("连接恒见服务器超时，请稍后重试", SocketTimeoutException().safeMessage())
        assertEquals("无法解析恒见服务器地址，请检查网络", UnknownHostException("x").safeMessage())
        assertEquals("无法连接恒见服务器，请检查网络或稍后重试", ConnectException("refused").safeMessage())
        assertEquals("操作失败", IllegalStateException().safeMessage())
        // Only network connection failures count as retryable; an API error does not.
        assertTrue(ConnectException().isRetryableNetworkFailure())
        assertFalse(HengjianApiException("x").isRetryableNetworkFailure())
    }

    @Test
    fun composerAndScrollPolicies() {
        assertFalse(shouldShowSendAction("  "))
        // Blank input yields the bare prefix. Input already starting with the prefix is only
        // trimmed, even with an ASCII colon. Any other text gets the prefix with a full-width
        // colon.
        assertEquals("请生成图片：", imageGenerationPrompt(" "))
        assertEquals("请生成图片:猫", imageGenerationPrompt(" 请生成图片:猫 "))
        assertEquals("请生成图片：猫", imageGenerationPrompt("猫"))
        // Before the first history positioning, auto-scroll happens regardless of user scrolling.
        // After it, a scroll in progress blocks auto-scroll even while following the latest
        // message. When not following and idle, there is no auto-scroll either.
        assertTrue(shouldAutoScrollToLatest(initialHistoryPositioned = false, followLatest = false, scrollInProgress = true))
        assertFalse(shouldAutoScrollToLatest(initialHistoryPositioned = true, followLatest = true, scrollInProgress = true))
        assertFalse(shouldAutoScrollToLatest(initialHistoryPositioned = true, followLatest = false, scrollInProgress = false))
    }
}
