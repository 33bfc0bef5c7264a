package cn.daltelix.hengjian.android

import org.json.JSONObject

/**
 * Decodes one SSE event block into a [ChatStreamEvent].
 *
 * Server-Sent Events allow a single event block to carry several `data:` lines,
 * which are joined with `\n`. A missing or blank event name becomes `message`.
 *
 * Returns `null` when the block contains no `data:` line, and also when the
 * joined data is not a JSON object.
 */
internal object SseEventDecoder {
    fun decode(lines: List<String>): ChatStreamEvent? {
        // Only the first `event:` line counts.
        val eventName = lines.firstOrNull { it.startsWith("event:") }
            ?.substringAfter(':')
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "message"
        // Lines must start exactly with `data:`. ["data: {\"a\":", "data: 1}"] joins to
        // "{\"a\":\n1}".
        val dataJson = lines
            .filter { it.startsWith("data:") }
            .joinToString("\n") { it.substringAfter(':').trimStart() }
        if (dataJson.isBlank()) return null
        // A JSON array or malformed text throws here and becomes null.
        val data = runCatching { JSONObject(dataJson) }.getOrNull() ?: return null
        return ChatStreamEvent(
            type = eventName,
            phase = data.optString("phase", ""),
            message = data.optString("message", ""),
            content = data.optString("content", ""),
            messageId = data.optStringOrNull("message_id"),
            userMessageId = data.optStringOrNull("user_message_id"),
            model = data.optStringOrNull("model"),
            improvement = if (eventName == "improvement") parseImprovement(data) else null,
            artifacts = data.optJSONArray("artifacts").parseArtifacts(),
            sources = data.optJSONArray("sources").parseSources(),
        )
    }
}
