/*
 * Suspends while the view model's api sends a rating for one message id, returning its string
 * reply.
 */
package cn.daltelix.hengjian.android

suspend fun FeedbackNoticeFetch(viewModel: HengjianViewModel, messageId: String, rating: String): String =
    viewModel.api.feedback(messageId, rating)
