/*
 * Makes the same messages call as FeedbackMessagesFetch, but uses the caller's target id instead
 * of the active conversation.
 */
package cn.daltelix.hengjian.android

suspend fun SyncMessagesFetch(viewModel: HengjianViewModel, targetId: String): List<HengjianMessage> =
    viewModel.api.messages(80, targetId)
