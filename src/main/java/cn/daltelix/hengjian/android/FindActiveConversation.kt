/*
 * Picks one conversation from the api's list using a fixed order of fallbacks.
 */
package cn.daltelix.hengjian.android

internal suspend fun HengjianViewModel.findActiveConversation(snapshot: HengjianUiState): HengjianConversation? {
    val conversations = api.conversations()
    // Tries the snapshot's active id first, then the first conversation with messages, then the
    // first of any; returns null only when the list is empty.
    return conversations.firstOrNull { it.id == snapshot.activeConversationId }
        ?: conversations.firstOrNull { it.messageCount > 0 }
        ?: conversations.firstOrNull()
}
