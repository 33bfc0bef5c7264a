package cn.daltelix.hengjian.android

/**
 * Every field is a required, non-null string with no default.
 */
data class MobileSyncRule(
    val domain: String,
    val sourceOfTruth: String,
    val androidLocalState: String,
    val mustNeverDo: String,
)
