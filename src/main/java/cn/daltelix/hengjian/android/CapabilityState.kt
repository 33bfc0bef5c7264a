/*
 * Keeps capability data only as its unparsed JSON string.
 */
package cn.daltelix.hengjian.android

data class CapabilityState(
    val rawJson: String,
)
