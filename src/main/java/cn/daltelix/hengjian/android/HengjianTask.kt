/*
 * Immutable task record where dueAt alone may be null and priority is an integer.
 */
package cn.daltelix.hengjian.android

data class HengjianTask(
    val id: String,
    val title: String,
    val description: String,
    val status: String,
    val priority: Int,
    val dueAt: String?,
    val nextAction: String,
)
