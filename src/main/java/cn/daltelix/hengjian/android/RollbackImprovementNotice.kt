/*
 * Asks the api to roll back one improvement by id and returns the api's string result unchanged.
 */
package cn.daltelix.hengjian.android

internal suspend fun HengjianViewModel.rollbackImprovementNotice(improvementId: String): String =
    api.rollbackImprovement(improvementId)
