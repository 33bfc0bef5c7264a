/*
 * Runs one chat request on the IO dispatcher, then clears that request's per-id bookkeeping
 * however the request ends. On failure, a recorded server message id leads to recovery of the
 * accepted chat; without one, the request is marked failed and its input restored. Failures from a
 * superseded generation are dropped.
 */
package cn.daltelix.hengjian.android

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HengjianViewModel.launchChatRequestBody(
    generation: Long,
    requestId: String,
    assistantLocalId: String,
    restoreInputOnFailure: String,
    request: suspend (
        onRequestSent: () -> Unit,
        onEvent: (ChatStreamEvent) -> Unit,
    ) -> ChatResult,
) {
    try {
        withContext(Dispatchers.IO) {
            runChatRequest(request, requestId, generation)
        }
    } catch (exception: CancellationException) {
        // Rethrown so that a cancellation is never reported as a send failure.
        throw exception
    } catch (exception: Exception) {
        if (generation != interactionGeneration) return
        // A known server message id means the request was accepted before the failure.
        val serverMessageId = serverMessageIds[requestId]
        if (serverMessageId != null) {
            recoverAcceptedChat(
                requestId = requestId,
                assistantLocalId = assistantLocalId,
                serverMessageId = serverMessageId,
                generation = generation,
            )
        } else {
            markChatRequestFailed(
                assistantLocalId = assistantLocalId,
                inputRestore = restoreInputOnFailure,
                exception = exception,
                sendingError = "消息未确认送达，请检查网络后重试",
            )
        }
    } finally {
        uploadingRequestIds -= requestId
        activeChatRequestIds -= requestId
        streamedAnswers -= requestId
        serverMessageIds -= requestId
        // Only a still-current generation refreshes the sending state, while the cleanup above
        // runs for every generation.
        if (generation == interactionGeneration) {
            updateSendingState()
        }
    }
}
