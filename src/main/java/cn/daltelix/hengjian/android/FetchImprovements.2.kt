package cn.daltelix.hengjian.android

/**
 * Passes status "all" rather than a single state, capped at 100.
 */
private suspend fun HengjianViewModel.fetchImprovements(): List<ImprovementCandidate> =
    api.improvements(status = "all", limit = 100)
