/*
 * Immutable value record describing one cited source, with equality and copying generated from all
 * seven string fields.
 */
package cn.daltelix.hengjian.android

data class HengjianSource(
    val title: String,
    val url: String,
    val snippet: String,
    val provider: String,
    val sourceKind: String,
    val locator: String,
    val credibilityLabel: String,
)
