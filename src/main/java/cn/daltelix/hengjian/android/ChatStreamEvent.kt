/*
 * Carries one event from a chat stream: only type is required, text fields default empty, ids and
 * model null, lists empty.
 */
package cn.daltelix.hengjian.android

data class ChatStreamEvent(
    val type: String,
    val phase: String = "",
    val message: String = "",
    val content: String = "",
    val messageId: String? = null,
    val userMessageId: String? = null,
    val model: String? = null,
    val improvement: ImprovementCandidate? = null,
    val artifacts: List<HengjianArtifact> = emptyList(),
    val sources: List<HengjianSource> = emptyList()
)
