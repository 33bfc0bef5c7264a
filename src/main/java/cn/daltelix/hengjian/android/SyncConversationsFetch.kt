/*
 * Suspends while the view model's api returns the conversation list; no arguments are passed.
 */
package cn.daltelix.hengjian.android

suspend fun SyncConversationsFetch(viewModel: HengjianViewModel): List<HengjianConversation> =
    viewModel.api.conversations()
