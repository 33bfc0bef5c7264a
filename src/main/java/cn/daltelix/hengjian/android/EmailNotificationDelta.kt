/*
 * Pairs a list of new emails with a set of seen email ids.
 */
package cn.daltelix.hengjian.android

data class EmailNotificationDelta(
    val newEmails: List<EmailNotificationItem>,
    val seenIds: Set<String>
)
