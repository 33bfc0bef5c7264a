/*
 * Loads up to 100 tasks with active status from the api.
 */
package cn.daltelix.hengjian.android

private suspend fun HengjianViewModel.fetchTasks(): List<HengjianTask> = api.tasks(status = "active", limit = 100)
