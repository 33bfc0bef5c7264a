/*
 * Summarizes one conversation for listing; updatedAt may be null.
 */
package cn.daltelix.hengjian.android

data class HengjianConversation(
    val id: String,
    val title: String,
    val messageCount: Int,
    val updatedAt: String?,
)
