/*
 * Requests tasks with status active and a limit of 100 through the API client.
 */
package cn.daltelix.hengjian.android

internal suspend fun HengjianViewModel.loadActiveTasks() = api.tasks(status = "active", limit = 100)
