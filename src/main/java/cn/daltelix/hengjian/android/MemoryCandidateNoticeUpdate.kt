/*
 * Suspends while the view model's api sets a memory candidate's status by id, returning its string
 * reply.
 */
package cn.daltelix.hengjian.android

suspend fun MemoryCandidateNoticeUpdate(viewModel: HengjianViewModel, candidateId: String, status: String): String =
    viewModel.api.updateMemoryCandidate(candidateId, status)
