package cn.daltelix.hengjian.android

private suspend fun HengjianViewModel.fetchImprovements(status: String): List<ImprovementCandidate> {
    // Passes status plus a fixed 100 as the second argument.
    return api.improvements(status, 100)
}
