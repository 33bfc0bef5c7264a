/*
 * Immutable reminder with an id, title, status and optional due time.
 */
package cn.daltelix.hengjian.android

data class ReminderItem(
    val id: String,
    val title: String,
    val dueAt: String?,
    val reminderStatus: String,
)
