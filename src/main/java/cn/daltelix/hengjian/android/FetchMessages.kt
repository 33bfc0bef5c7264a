/*
 * Loads at most 80 messages for the given conversation's id.
 */
package cn.daltelix.hengjian.android

internal suspend fun HengjianViewModel.fetchMessages(conversation: HengjianConversation): List<HengjianMessage> =
    api.messages(limit = 80, conversationId = conversation.id)
