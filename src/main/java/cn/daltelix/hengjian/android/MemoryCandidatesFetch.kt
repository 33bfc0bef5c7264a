/*
 * Suspends while the view model's api returns memory candidates, called with "pending" and 50.
 */
package cn.daltelix.hengjian.android

suspend fun MemoryCandidatesFetch(viewModel: HengjianViewModel): List<MemoryCandidate> =
    viewModel.api.memoryCandidates("pending", 50)
