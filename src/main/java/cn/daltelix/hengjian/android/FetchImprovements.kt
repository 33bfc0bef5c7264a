/*
 * Both overloads call api.improvements with a limit of 100, and the no-argument form uses status
 * "all".
 */
package cn.daltelix.hengjian.android

internal suspend fun HengjianViewModel.fetchImprovements(status: String): List<ImprovementCandidate> {
    return api.improvements(status, 100)
}

internal suspend fun HengjianViewModel.fetchImprovements(): List<ImprovementCandidate> =
    api.improvements(status = "all", limit = 100)
