/*
 * Loads up to 50 memory candidates with pending status from the api.
 */
package cn.daltelix.hengjian.android

private suspend fun HengjianViewModel.fetchMemoryCandidates(): List<MemoryCandidate> =
    api.memoryCandidates(status = "pending", limit = 50)
