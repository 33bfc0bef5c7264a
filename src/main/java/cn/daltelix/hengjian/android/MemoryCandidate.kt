/*
 * Immutable record of a memory candidate's text, source, status and optional creation time.
 */
package cn.daltelix.hengjian.android

data class MemoryCandidate(
    val id: String,
    val content: String,
    val source: String,
    val status: String,
    val createdAt: String?,
)
