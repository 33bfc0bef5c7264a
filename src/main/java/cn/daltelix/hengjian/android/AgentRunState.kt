/*
 * Holds one agent run's id, its message id, status and optional error.
 */
package cn.daltelix.hengjian.android

data class AgentRunState(
    val id: String,
    val messageId: String,
    val status: String,
    val error: String?,
)
