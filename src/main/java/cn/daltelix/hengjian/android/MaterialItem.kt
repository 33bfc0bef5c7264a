/*
 * One uploaded material, with its parse status and chunk count.
 */
package cn.daltelix.hengjian.android

data class MaterialItem(
    val id: String,
    val originalName: String,
    val purpose: String,
    val parseStatus: String,
    val chunkCount: Int,
    val createdAt: String?,
)
