/*
 * Pairs an optional generation time with a list of email notification items.
 */
package cn.daltelix.hengjian.android

data class MobileNotifications(
    val generatedAt: String?,
    val emails: List<EmailNotificationItem>,
)
