/*
 * Decides when to show the send action and builds image-generation prompts.
 */
package cn.daltelix.hengjian.android

fun shouldShowSendAction(messageInput: String): Boolean {
    return messageInput.isNotBlank()
}

fun imageGenerationPrompt(messageInput: String): String {
    val trimmed = messageInput.trim()
    return when {
        trimmed.isBlank() -> "请生成图片："
        // Text that already has the prefix, with a full-width or ASCII colon, is not prefixed
        // again.
        trimmed.startsWith("请生成图片：") || trimmed.startsWith("请生成图片:") -> trimmed
        else -> "请生成图片：$trimmed"
    }
}
