/*
 * Suspends while the view model's api sets an improvement's status by id, returning its string
 * reply.
 */
package cn.daltelix.hengjian.android

suspend fun ImprovementNoticeUpdate(viewModel: HengjianViewModel, improvementId: String, status: String): String =
    viewModel.api.updateImprovement(improvementId, status)
