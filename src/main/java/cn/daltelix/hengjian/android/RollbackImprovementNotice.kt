package cn.daltelix.hengjian.android

/**
 * Returns the string from api.rollbackImprovement unchanged, for display.
 */
private suspend fun HengjianViewModel.rollbackImprovementNotice(improvementId: String): String =
    api.rollbackImprovement(improvementId)
