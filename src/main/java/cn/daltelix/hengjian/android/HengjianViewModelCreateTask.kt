/*
 * Creates a task with the given title through the API client.
 */
package cn.daltelix.hengjian.android

internal suspend fun HengjianViewModel.createTaskRequest(title: String) = api.createTask(title)
