/*
 * Formats version name and code into a user agent and a dialog label.
 */
package cn.daltelix.hengjian.android

data class AppVersionInfo(
    val name: String,
    val code: Long,
) {
    val userAgent: String
        get() = "HengjianAndroid/$name ($code)"

    val dialogText: String
        get() = "恒见 Android $name ($code)"
}
