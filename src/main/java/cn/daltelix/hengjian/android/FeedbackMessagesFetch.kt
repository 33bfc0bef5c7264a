/*
 * Suspends while the view model's api fetches messages, passing 80 and the active conversation id
 * read from current state.
 */
package cn.daltelix.hengjian.android

suspend fun FeedbackMessagesFetch(viewModel: HengjianViewModel): List<HengjianMessage> =
    viewModel.api.messages(80, viewModel.state.value.activeConversationId)
