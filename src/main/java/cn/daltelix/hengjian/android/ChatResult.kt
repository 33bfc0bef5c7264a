/*
 * One chat answer with an optional model and ids; artifacts and sources default to empty.
 */
package cn.daltelix.hengjian.android

data class ChatResult(
    val answer: String,
    val model: String?,
    val messageId: String?,
    val userMessageId: String? = null,
    val artifacts: List<HengjianArtifact> = emptyList(),
    val sources: List<HengjianSource> = emptyList(),
)
