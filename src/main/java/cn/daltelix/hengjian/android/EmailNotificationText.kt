/*
 * Holds a notification's collapsed content text and its expanded big text.
 */
package cn.daltelix.hengjian.android

data class EmailNotificationText(
    val contentText: String,
    val bigText: String
)
