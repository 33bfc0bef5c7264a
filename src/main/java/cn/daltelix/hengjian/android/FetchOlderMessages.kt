/*
 * Calls api.messages with the fixed value 80, conversationId and beforeRowId, and returns its
 * list.
 */
package cn.daltelix.hengjian.android

internal suspend fun HengjianViewModel.fetchOlderMessages(
    conversationId: String,
    beforeRowId: Long
): List<HengjianMessage> {
    return api.messages(80, conversationId, beforeRowId)
}
