/*
 * Loads reminders from the api with no status or limit arguments.
 */
package cn.daltelix.hengjian.android

private suspend fun HengjianViewModel.fetchReminders(): List<ReminderItem> = api.reminders()
