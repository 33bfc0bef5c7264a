/*
 * Holds one domain's desktop contract, mobile cache and offline boundary as text.
 */
package cn.daltelix.hengjian.android

data class MobileSyncRule(
    val domain: String,
    val desktopContract: String,
    val mobileCache: String,
    val offlineBoundary: String,
)
