/*
 * Suspends while the view model's api returns improvement candidates, called with "pending" and
 * 100.
 */
package cn.daltelix.hengjian.android

suspend fun ImprovementsFetch(viewModel: HengjianViewModel): List<ImprovementCandidate> =
    viewModel.api.improvements("pending", 100)
