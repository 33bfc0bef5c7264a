/*
 * Holds one chat message. The last four fields have defaults, so only the first six values must be
 * given.
 */
package cn.daltelix.hengjian.android

data class HengjianMessage(
    val id: String,
    val role: String,
    val content: String,
    val model: String?,
    val createdAt: String?,
    val feedbackRating: String?,
    val pending: Boolean = false,
    val artifacts: List<HengjianArtifact> = emptyList(),
    val sources: List<HengjianSource> = emptyList(),
    val cursorRowId: Long? = null,
)
