/*
 * Pairs a recovery status string with the messages it recovered.
 */
package cn.daltelix.hengjian.android

data class ChatRecoveryResult(
    val status: String,
    val messages: List<HengjianMessage>,
)
