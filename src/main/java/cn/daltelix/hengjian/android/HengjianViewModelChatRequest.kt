/*
 * Invokes the request, routing its request-sent and stream-event callbacks to the view model's
 * handlers, each tagged with this request id and generation.
 */
package cn.daltelix.hengjian.android

internal suspend fun HengjianViewModel.runChatRequest(
    request: suspend (
        onRequestSent: () -> Unit,
        onEvent: (ChatStreamEvent) -> Unit,
    ) -> ChatResult,
    requestId: String,
    generation: Long,
): ChatResult = request(
    { handleRequestSent(requestId, generation) },
    { event -> handleStreamEvent(requestId, generation, event) },
)
