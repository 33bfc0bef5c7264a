/*
 * Unit-tests which fetched emails get announced and what the notification text says.
 * `emailNotificationDelta` compares the fetched list with the set of ids already seen. It returns
 * the emails to announce and the next seen set. The seen set is then fed back on the next call.
 * Freshness and text building are checked with a fixed clock and hand-built emails.
 */
package cn.daltelix.hengjian.android

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EmailNotificationRulesTest {
    /**
     * A fixed instant keeps the one-day freshness window deterministic.
     */
    private val now = Instant.parse("2026-12-15T12:00:00Z")

    private fun email(id: String, receivedAt: String?, body: String = "", attachments: List<EmailAttachmentItem> = emptyList()) =
        EmailNotificationItem(id, "acc", "张三", "主题", receivedAt, body, attachments)

    @Test
    fun deltaAnnouncesOnlyFreshUnseenMailAfterInitialization() {
        val emails = listOf(
            email("fresh", "2026-12-15T11:00:00Z"),
            email("seen", "2026-12-15T11:30:00Z"),
            email("stale", "2026-12-13T11:00:00Z"),
            email("undated", null),
            email("", "2026-12-15T11:00:00Z"),
        )
        // The first run announces nothing but records every non-blank id, including stale and
        // undated mail, so none of them is announced later. The email with a blank id is never
        // recorded.
        val first = emailNotificationDelta(emails, emptySet(), initialized = false, now = now)
        assertTrue(first.newEmails.isEmpty())
        assertEquals(setOf("fresh", "seen", "stale", "undated"), first.seenIds)

        val next = emailNotificationDelta(emails, setOf("seen", "older"), initialized = true, now = now)
        // Once initialized, only unseen mail inside the freshness window is announced. Stale and
        // undated mail is skipped, and so is mail already seen.
        assertEquals(listOf("fresh"), next.newEmails.map { it.id })
        // The next seen set lists the current ids in list order, followed by earlier seen ids that
        // are no longer fetched, such as `older`.
        assertEquals(listOf("fresh", "seen", "stale", "undated", "older"), next.seenIds.toList())

        // Four current ids plus 300 earlier ones are capped at 200, with current ids first, so the
        // oldest remembered ids are the ones dropped.
        val many = emailNotificationDelta(emails, (1..300).map { "id$it" }.toSet(), initialized = true, now = now)
        assertEquals(200, many.seenIds.size)
        assertEquals("fresh", many.seenIds.first())
    }

    @Test
    fun freshnessAllowsADayBackAndSmallClockSkew() {
        // The window reaches back exactly 24 hours, inclusive. It allows a received time up to
        // five minutes in the future. A value that cannot be parsed is never fresh.
        assertTrue(isEmailNotificationFresh(email("a", "2026-12-14T12:00:00Z"), now))
        assertFalse(isEmailNotificationFresh(email("a", "2026-12-14T11:59:59Z"), now))
        assertTrue(isEmailNotificationFresh(email("a", "2026-12-15T12:05:00Z"), now))
        assertFalse(isEmailNotificationFresh(email("a", "2026-12-15T12:05:01Z"), now))
        assertFalse(isEmailNotificationFresh(email("a", "yesterday"), now))
    }

    @Test
    fun notificationTextSummarisesBodyAndAttachments() {
        // Six attachments: the first has a blank name, the second is 1536 bytes, and the others
        // are 10 bytes each.
        val attachments = (1..6).map { EmailAttachmentItem("f$it", if (it == 1) "" else "f$it.pdf", "application/pdf", if (it == 2) 1536 else 10) }
        val text = emailNotificationText(email("a", null, body = "\n\n  第一行\n第二行", attachments = attachments))
        assertEquals("第一行", text.contentText)
        // A blank attachment name shows a generic label, and 1536 bytes formats as 1.5 KB. Only
        // four attachments are listed, and the remaining two are summed up as a count. Leading
        // blank lines and spaces are trimmed, so the short text is the first non-blank body line.
        assertEquals("发件人：张三\n\n第一行\n第二行\n\n附件 6 个：附件（10 B）、f2.pdf（${"%.1f KB".format(1.5)}）、f3.pdf（10 B）、f4.pdf（10 B） 等 2 个", text.bigText)

        val long = emailNotificationText(email("b", null, body = "x".repeat(6001)).copy(sender = ""))
        assertEquals("未知发件人", long.bigText.substringBefore("\n").removePrefix("发件人："))
        // A body longer than 6000 characters is cut to 6000 and followed by a note to open the
        // app. The short text is capped at 120 characters.
        assertTrue(long.bigText.endsWith("x".repeat(6000) + "\n\n正文较长，请打开恒见查看完整内容。"))
        assertEquals(120, long.contentText.length)
        // A blank sender reads as unknown sender. With an empty body, that sender label becomes
        // the short text.
        assertEquals("未知发件人", emailNotificationText(email("c", null).copy(sender = " ")).contentText)
    }
}
