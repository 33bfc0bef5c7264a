/*
 * One email to notify about; receivedAt may be null, body and attachments default empty.
 */
package cn.daltelix.hengjian.android

data class EmailNotificationItem(
    val id: String,
    val accountId: String,
    val sender: String,
    val subject: String,
    val receivedAt: String?,
    val body: String = "",
    val attachments: List<EmailAttachmentItem> = emptyList()
)
