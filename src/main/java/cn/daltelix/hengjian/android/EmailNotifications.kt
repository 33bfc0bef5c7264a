/*
 * Decides which fetched emails are new, parses the server's notification JSON, builds Chinese
 * notification text and posts individual and summary notifications. emailNotificationDelta relies
 * on isEmailNotificationFresh to choose what to announce from a stored ID set.
 * showEmailNotifications turns the chosen items into notifications, with emailNotificationText
 * supplying their content. The constants define the preference keys, channel, group, caps and work
 * names shared with the worker.
 */
package cn.daltelix.hengjian.android

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.Duration
import java.time.Instant
import org.json.JSONObject

/**
 * Returns the fresh, unseen emails plus the ID set to persist. Blank IDs are dropped, and stale
 * emails are still added to the seen set, so they never alert later. Current IDs come first, then
 * stored IDs until 200 are held; the final take also trims when more than 200 current IDs arrive.
 * Example: 3 current and 199 distinct stored IDs keep the 3 current plus 197 stored. When not
 * initialized, no new emails are returned but the seen set is still built.
 */
internal fun emailNotificationDelta(
    emails: List<EmailNotificationItem>,
    seenIds: Set<String>,
    initialized: Boolean,
    now: Instant = Instant.now(),
): EmailNotificationDelta {
    val currentEmails = emails.filter { it.id.isNotBlank() }
    val freshEmails = currentEmails.filter { isEmailNotificationFresh(it, now) }
    val newEmails = if (initialized) freshEmails.filter { it.id !in seenIds } else emptyList()
    val nextSeen = LinkedHashSet<String>().apply {
        addAll(currentEmails.map(EmailNotificationItem::id))
        seenIds.forEach { id ->
            if (size < MAX_STORED_EMAIL_IDS) add(id)
        }
    }.take(MAX_STORED_EMAIL_IDS).toSet()
    return EmailNotificationDelta(newEmails = newEmails, seenIds = nextSeen)
}

/**
 * Entries that are missing or not objects are skipped, and absent string fields become empty
 * strings through optString, so an entry without an id is later dropped by the blank-ID filter.
 */
internal fun parseMobileNotifications(json: JSONObject): MobileNotifications {
    val emailsJson = json.optJSONArray("emails")
    val emails = if (emailsJson == null) {
        emptyList()
    } else {
        (0 until emailsJson.length()).mapNotNull { index ->
            val entry = emailsJson.optJSONObject(index) ?: return@mapNotNull null
            EmailNotificationItem(
                id = entry.optString("id"),
                accountId = entry.optString("account_id"),
                sender = entry.optString("sender"),
                subject = entry.optString("subject"),
                receivedAt = entry.optStringOrNull("received_at"),
            )
        }
    }
    return MobileNotifications(
        generatedAt = json.optStringOrNull("generated_at"),
        emails = emails,
    )
}

internal fun emailNotificationText(email: EmailNotificationItem): EmailNotificationText {
    val sender = email.sender.ifBlank { "未知发件人" }
    // Bodies over 6000 characters are cut and followed by a note pointing to the app for the full
    // text.
    val bodyText = email.body.trim().let { body ->
        if (body.length <= MAX_NOTIFICATION_BODY_CHARS) {
            body
        } else {
            body.take(MAX_NOTIFICATION_BODY_CHARS) + "\n\n正文较长，请打开恒见查看完整内容。"
        }
    }
    val attachmentText = if (email.attachments.isEmpty()) {
        ""
    } else {
        val names = email.attachments.take(4).joinToString("、") { attachment ->
            val name = attachment.fileName.ifBlank { "附件" }
            "$name（${formatEmailAttachmentSize(attachment.sizeBytes)}）"
        }
        // Counts attachments beyond the four listed; for example, 6 attachments add " 等 2 个".
        val more = (email.attachments.size - minOf(email.attachments.size, 4)).let { count ->
            if (count > 0) " 等 $count 个" else ""
        }
        "附件 ${email.attachments.size} 个：$names$more"
    }
    val bigText = listOf("发件人：$sender", bodyText, attachmentText)
        .filter { it.isNotBlank() }
        .joinToString("\n\n")
    return EmailNotificationText(
        contentText = bodyText.lineSequence().firstOrNull { it.isNotBlank() }?.take(120) ?: sender,
        bigText = bigText,
    )
}

/**
 * Uses 1024-based units: 1023 stays in bytes, and 1536 gives 1.5 KB.
 */
internal fun formatEmailAttachmentSize(sizeBytes: Long): String = when {
    sizeBytes < 1024 -> "$sizeBytes B"
    sizeBytes < 1024 * 1024 -> "%.1f KB".format(sizeBytes / 1024.0)
    else -> "%.1f MB".format(sizeBytes / (1024.0 * 1024.0))
}

internal fun isEmailNotificationFresh(
    email: EmailNotificationItem,
    now: Instant = Instant.now(),
    freshnessMinutes: Long = EMAIL_NOTIFICATION_FRESHNESS_MINUTES,
): Boolean {
    // A missing or non-ISO-8601 timestamp makes the email stale, so it is recorded as seen without
    // ever being announced.
    val receivedAt = runCatching { Instant.parse(email.receivedAt.orEmpty()) }.getOrNull() ?: return false
    // With the 1440-minute window, an email received 23 hours ago is fresh and one from 25 hours
    // ago is not; one stamped 4 minutes ahead is accepted, while 6 minutes ahead is rejected.
    val age = Duration.between(receivedAt, now)
    // Slightly future timestamps are accepted to tolerate clock skew.
    return !age.isNegative && age <= Duration.ofMinutes(freshnessMinutes) ||
        age.isNegative && age >= Duration.ofMinutes(-EMAIL_CLOCK_SKEW_MINUTES)
}

internal fun canPostNotifications(context: Context): Boolean {
    // Before Android 13 no runtime permission is needed to post notifications.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
}

internal fun showEmailNotifications(
    context: Context,
    emails: List<EmailNotificationItem>,
    totalNewEmails: Int,
) {
    if (emails.isEmpty() || !canPostNotifications(context)) return
    EmailNotificationScheduler.createChannel(context)
    val notificationManager = NotificationManagerCompat.from(context)
    emails.take(MAX_INDIVIDUAL_NOTIFICATIONS).forEach { email ->
        val subject = email.subject.ifBlank { "无主题邮件" }
        val notificationText = emailNotificationText(email)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("email_id", email.id)
        }
        // The request code and notification ID both derive from the email ID hash, so each email
        // gets its own PendingIntent, and posting the same email again replaces its notification.
        val contentIntent = PendingIntent.getActivity(
            context,
            email.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, EMAIL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_email)
            .setContentTitle(subject)
            .setContentText(notificationText.contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notificationText.bigText))
            .setCategory(NotificationCompat.CATEGORY_EMAIL)
            .setGroup(EMAIL_NOTIFICATION_GROUP)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        try {
            // Masking with Int.MAX_VALUE keeps the notification ID non-negative.
            notificationManager.notify(email.id.hashCode() and Int.MAX_VALUE, notification)
        } catch (_: SecurityException) {
            // A SecurityException, such as permission revoked after the check, returns from the
            // whole function and stops further posting, including the summary.
            return
        }
    }
    // The title uses the total new count, which can exceed the five individual notifications
    // shown.
    if (totalNewEmails > 1) {
        val summary = NotificationCompat.Builder(context, EMAIL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_email)
            .setContentTitle("$totalNewEmails 封新邮件")
            .setContentText(emails.first().subject.ifBlank { "恒见已自动收取新邮件" })
            .setGroup(EMAIL_NOTIFICATION_GROUP)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .build()
        try {
            notificationManager.notify(EMAIL_SUMMARY_ID, summary)
        } catch (_: SecurityException) {
            return
        }
    }
}

internal const val EMAIL_CHANNEL_ID = "hengjian_email"

private const val EMAIL_NOTIFICATION_GROUP = "hengjian_email_group"

internal const val EMAIL_PREFERENCES = "hengjian_email_notifications"

internal const val EMAIL_INITIALIZED = "initialized"

internal const val EMAIL_SEEN_IDS = "seen_ids"

/**
 * Caps the persisted seen IDs so the preference set stays bounded.
 */
private const val MAX_STORED_EMAIL_IDS = 200

internal const val MAX_INDIVIDUAL_NOTIFICATIONS = 5

private const val EMAIL_CLOCK_SKEW_MINUTES = 5L

internal const val EMAIL_NOTIFICATION_FRESHNESS_MINUTES = 24L * 60L

private const val MAX_NOTIFICATION_BODY_CHARS = 6000

/**
 * A fixed ID, so each run's summary replaces the previous one.
 */
private const val EMAIL_SUMMARY_ID = 4_736_333

internal const val EMAIL_IMMEDIATE_WORK_NAME = "hengjian-email-notifications-now"

internal const val EMAIL_WORK_NAME = "hengjian-email-notifications"
