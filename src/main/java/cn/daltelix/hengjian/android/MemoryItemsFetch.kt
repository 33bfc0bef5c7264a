/*
 * Suspends while the view model's api returns memory items, called with "active".
 */
package cn.daltelix.hengjian.android

suspend fun MemoryItemsFetch(viewModel: HengjianViewModel): List<MemoryItem> =
    viewModel.api.memories("active")
