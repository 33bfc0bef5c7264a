/*
 * Loads only memories whose status is active from the api.
 */
package cn.daltelix.hengjian.android

private suspend fun HengjianViewModel.fetchMemories(): List<MemoryItem> = api.memories(status = "active")
