/*
 * Immutable record of a memory item's text, source, status and optional update time.
 */
package cn.daltelix.hengjian.android

data class MemoryItem(
    val id: String,
    val content: String,
    val source: String,
    val status: String,
    val updatedAt: String?,
)
