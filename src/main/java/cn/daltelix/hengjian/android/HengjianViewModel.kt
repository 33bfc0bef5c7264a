/*
 * Holds the whole screen as one state flow and runs each server call on the IO dispatcher, writing
 * the results back into that state. A chat send adds two pending placeholder messages named from a
 * random request id. Stream events fill in the assistant placeholder, and the final result renames
 * both placeholders to the server's ids; a failure removes them and may restore the input. Two
 * generation counters let a result that started before a login or logout be dropped. A polling job
 * re-reads the active conversation every five seconds and merges it with local messages by id and
 * cursor order.
 */
package cn.daltelix.hengjian.android

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Builds the transcript after one accepted request is recovered. The server list wins, and only
 * placeholders of other still-active requests are kept. Example: active requests A and B,
 * recovering A, with local-user-A, local-assistant-A, local-user-B and local-assistant-B shown.
 * The result is the server messages followed by the two B placeholders; A's placeholders and any
 * local message the server omits are dropped.
 */
internal fun mergeRecoveredMessages(
    serverMessages: List<HengjianMessage>,
    currentMessages: List<HengjianMessage>,
    recoveredRequestId: String,
    activeRequestIds: Set<String>,
): List<HengjianMessage> {
    // Set of server ids, so a placeholder id the server already lists is not added twice.
    val serverMessageIds = serverMessages.mapTo(mutableSetOf()) { it.id }

    // Local placeholders of the other still-active requests are kept as long as
    // the server transcript does not contain them yet.
    val staleOptimisticMessageIds = (activeRequestIds - recoveredRequestId)
        .flatMapTo(mutableSetOf()) { requestId ->
            listOf("local-user-$requestId", "local-assistant-$requestId")
        }

    // Kept placeholders keep their relative order from the current list and always follow the
    // server messages.
    val preservedOptimisticMessages = currentMessages.filter {
        it.id in staleOptimisticMessageIds && it.id !in serverMessageIds
    }
    return serverMessages + preservedOptimisticMessages
}

/**
 * Used by refresh, polling, paging and feedback, so any server page merges into the shown list
 * without losing messages the page does not cover.
 */
internal fun mergeSynchronizedMessages(
    serverMessages: List<HengjianMessage>,
    currentMessages: List<HengjianMessage>,
): List<HengjianMessage> {
    // Server messages replace local copies with the same id; messages missing
    // from the server response are kept.
    val mergedById = linkedMapOf<String, HengjianMessage>()
    // Local ids are left out of the sort, because a placeholder has no cursor and would land at
    // the end anyway; only pending ones are re-added below.
    currentMessages
        .filterNot { it.id.startsWith("local-") }
        .forEach { mergedById[it.id] = it }
    // Server entries are inserted second, so for a shared id the server copy overwrites the local
    // copy.
    serverMessages.forEach { mergedById[it.id] = it }

    // Sorted by cursor row id, with a missing cursor treated as Long.MAX_VALUE so it goes last,
    // and ties broken by the createdAt text (null counts as empty). Example: cursors 5, null, 3
    // give 3, 5, null.
    val serverOrdered = mergedById.values.sortedWith(
        compareBy<HengjianMessage> { it.cursorRowId ?: Long.MAX_VALUE }
            .thenBy { it.createdAt.orEmpty() },
    )

    // Local placeholders have no server cursor; they are appended while still pending.
    return serverOrdered + currentMessages.filter {
        // A local-id message that is no longer pending is dropped here, for example a placeholder
        // that completeChat finished while keeping its local id.
        it.id.startsWith("local-") && it.pending
    }
}

/**
 * Turns an exception into user-facing text. API errors show the server's message when it is not
 * blank. Known network failures each get a fixed text, and anything else falls back to its own
 * message or a generic text.
 */
internal fun Throwable.safeMessage(): String {
    return when (this) {
        is HengjianApiException -> message?.takeIf { it.isNotBlank() } ?: "请求失败"
        is SocketTimeoutException -> "连接恒见服务器超时，请稍后重试"
        is UnknownHostException -> "无法解析恒见服务器地址，请检查网络"
        is SSLException -> "无法建立安全连接，请检查网络或稍后重试"
        is ConnectException,
        is NoRouteToHostException,
        is SocketException -> "无法连接恒见服务器，请检查网络或稍后重试"
        else -> message?.takeIf { it.isNotBlank() } ?: "操作失败"
    }
}

/**
 * Holds the screen state and runs every action against the server. Several chat requests may be
 * active at once; each keeps its own entries in the per-request maps until it ends.
 */
class HengjianViewModel(val api: HengjianApiClient) : ViewModel() {
    /**
     * The first state has authChecking set, since the init block starts an auth check right away.
     */
    internal val _state = MutableStateFlow(HengjianUiState(authChecking = true))
    val state: StateFlow<HengjianUiState> = _state.asStateFlow()

    /** Bumped by every auth request, so a stale auth result is dropped. */
    @Volatile internal var authRequestGeneration = 0L

    /** Bumped by login and logout, so results of the previous session's requests are dropped. */
    @Volatile internal var interactionGeneration = 0L

    /**
     * Server user-message id per request id, recorded from stream events.
     */
    internal val serverMessageIds: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * Requests whose upload has not been sent yet; while this set is not empty, the state shows
     * sending.
     */
    internal val uploadingRequestIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Requests still in flight, read by mergeRecoveredMessages so other requests' placeholders
     * survive a recovery.
     */
    internal val activeChatRequestIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Text streamed so far per request, built up from delta events.
     */
    internal val streamedAnswers: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * The single polling job; logout cancels it, and startMessageSync won't start a second one.
     */
    private var messageSyncJob: Job? = null

    init {
        // The counter is bumped before launching, so refreshAuth can tell whether a newer auth
        // request has replaced this one.
        val generation = ++authRequestGeneration
        viewModelScope.launch { refreshAuth(generation) }
    }

    fun onUsernameChange(value: String) = _state.update { it.copy(usernameInput = value) }

    fun onPasswordChange(value: String) = _state.update { it.copy(passwordInput = value) }

    fun onMessageInputChange(value: String) = _state.update { it.copy(messageInput = value) }

    fun onTaskInputChange(value: String) = _state.update { it.copy(taskInput = value) }

    fun selectTab(tab: HengjianTab) = _state.update { it.copy(selectedTab = tab) }

    fun dismissError() = _state.update { it.copy(error = null) }

    fun dismissNotice() = _state.update { it.copy(notice = null) }

    fun login() {
        // Credentials are read before any state change so the request uses exactly what was typed.
        val snapshot = _state.value
        // Bumping the counter makes in-flight results from the previous session be dropped.
        interactionGeneration++
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            launchWithLoading {
                io { loginAuth(snapshot.usernameInput.trim(), snapshot.passwordInput) }
                // The password is cleared only after loginAuth returns without throwing.
                _state.update { it.copy(passwordInput = "") }
                // The status check stores the session, warns when it can't, and loads the data.
                refreshAuth(++authRequestGeneration)
            }
        }
    }

    fun logout() {
        // Both counters move, so pending auth checks and chat results of this session are ignored
        // when they arrive.
        interactionGeneration++
        authRequestGeneration++
        messageSyncJob?.cancel()
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            launchWithLoading {
                val auth = io { logoutAuth() }
                // The whole state is replaced by a fresh one holding only auth, which wipes
                // messages, lists and inputs.
                _state.value = HengjianUiState(auth = auth)
            }
        }
    }

    fun refreshAll() {
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            launchWithLoading {
                // Messages are loaded and merged first so the transcript appears before the other
                // lists load.
                val conversation = io { findActiveConversation(_state.value) }
                val messages = conversation?.let { io { fetchMessages(it) } }.orEmpty()
                _state.update {
                    it.copy(
                        activeConversationId = conversation?.id,
                        messages = mergeSynchronizedMessages(messages, it.messages),
                        hasMoreMessages = messages.size >= MESSAGE_PAGE_SIZE,
                    )
                }
                // These fetches run one after another. If any of them throws, the later ones are
                // not made and the update below is skipped.
                val improvements = io { fetchImprovements() }
                val candidates = io { MemoryCandidatesFetch(this@HengjianViewModel) }
                val memories = io { MemoryItemsFetch(this@HengjianViewModel) }
                val materials = io { fetchMaterials() }
                val tasks = io { loadActiveTasks() }
                val reminders = io { loadReminders() }
                val capabilities = io { fetchCapabilities() }
                // Capabilities are pretty-printed with an indent of two when the raw text parses
                // as a JSON object; otherwise the raw text is shown.
                _state.update {
                    it.copy(
                        improvements = improvements,
                        memoryCandidates = candidates,
                        memories = memories,
                        materials = materials,
                        tasks = tasks,
                        reminders = reminders,
                        capabilityText = runCatching { JSONObject(capabilities.rawJson).toString(2) }
                            .getOrDefault(capabilities.rawJson),
                    )
                }
            }
        }
    }

    /** Polls the active conversation while signed in; a failed round is retried on the next. */
    internal fun startMessageSync() {
        // Returns while a poller is running, so repeated calls never stack loops.
        if (messageSyncJob?.isActive == true) return
        messageSyncJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first poll happens five seconds after start.
                delay(MESSAGE_SYNC_INTERVAL_MILLIS)
                // Failures are swallowed so one bad round does not end the loop.
                runCatching { syncMessages() }
            }
        }
    }

    private suspend fun syncMessages() {
        // The generation is captured before any network call so a login or logout during the calls
        // can be detected.
        val generation = interactionGeneration
        val conversations = io { SyncConversationsFetch(this@HengjianViewModel) }
        // Prefers the shown conversation, then the first one listed; with no conversations the
        // round does nothing.
        val target = conversations.firstOrNull { it.id == _state.value.activeConversationId }
            ?: conversations.firstOrNull()
            ?: return
        val serverMessages = io { SyncMessagesFetch(this@HengjianViewModel, target.id) }
        if (generation != interactionGeneration) return
        _state.update {
            // Without an active conversation, the shown messages belong to the one just created.
            val sameConversation = it.activeConversationId == target.id || it.activeConversationId == null
            it.copy(
                activeConversationId = target.id,
                messages = mergeSynchronizedMessages(serverMessages, if (sameConversation) it.messages else emptyList()),
                hasMoreMessages = if (sameConversation) it.hasMoreMessages else serverMessages.size >= MESSAGE_PAGE_SIZE,
            )
        }
    }

    fun loadOlderMessages() {
        val snapshot = _state.value
        val conversationId = snapshot.activeConversationId ?: return
        // The smallest known cursor is the paging point; with no cursored messages there is
        // nothing to page from.
        val oldestRowId = snapshot.messages.mapNotNull { it.cursorRowId }.minOrNull() ?: return
        if (snapshot.loadingOlderMessages || !snapshot.hasMoreMessages) return
        // The flag is set before launching, so a second call made before this one finishes returns
        // early.
        _state.update { it.copy(loadingOlderMessages = true) }
        viewModelScope.launch {
            launchQuietlyBody {
                val older = io { fetchOlderMessages(conversationId, oldestRowId) }
                _state.update {
                    it.copy(
                        messages = mergeSynchronizedMessages(older, it.messages),
                        hasMoreMessages = older.size >= MESSAGE_PAGE_SIZE,
                    )
                }
            }
            // The flag is cleared once the body returns; this path has no generation check.
            _state.update { it.copy(loadingOlderMessages = false) }
        }
    }

    fun sendMessage() {
        // The untrimmed input is kept so a failed send can restore exactly what was typed.
        val input = _state.value.messageInput
        val message = input.trim()
        if (message.isBlank()) return
        startChat(message, input) { conversationId, onRequestSent, onEvent ->
            api.sendChatStream(message, conversationId, onRequestSent, onEvent)
        }
    }

    fun generateImage() {
        val input = _state.value.messageInput
        // Unlike sendMessage, this does not skip a blank input.
        val prompt = imageGenerationPrompt(input)
        startChat(prompt, input) { conversationId, onRequestSent, onEvent ->
            api.sendChatStream(prompt, conversationId, onRequestSent, onEvent)
        }
    }

    fun sendAttachment(context: Context, uri: Uri) {
        // Only the application context goes into the request, so the launched work holds no
        // Activity.
        val appContext = context.applicationContext
        val input = _state.value.messageInput
        // The shown text joins the trimmed input and an attachment line, dropping blank parts.
        // With an empty input, only the attachment line is shown.
        val shown = listOf(input.trim(), "附件：${appContext.displayName(uri)}").filter(String::isNotBlank)
        startChat(shown.joinToString("\n"), input) { conversationId, onRequestSent, onEvent ->
            api.sendChatWithFileStream(appContext, uri, input.trim(), conversationId, onRequestSent, onEvent)
        }
    }

    private fun startChat(
        shownText: String,
        restoreInputOnFailure: String,
        request: suspend (String?, () -> Unit, (ChatStreamEvent) -> Unit) -> ChatResult,
    ) {
        // One random id ties the two placeholders and the per-request map entries together.
        val requestId = UUID.randomUUID().toString()
        val generation = interactionGeneration
        val assistantLocalId = "local-assistant-$requestId"
        // Read once here; null means the server will start a new conversation.
        val conversationId = _state.value.activeConversationId
        // The request is registered before updateSendingState runs, so the sending flag turns on
        // immediately.
        uploadingRequestIds += requestId
        activeChatRequestIds += requestId
        _state.update {
            it.copy(
                messageInput = "",
                error = null,
                messages = it.messages + listOf(
                    HengjianMessage("local-user-$requestId", "user", shownText, null, null, null, pending = true),
                    HengjianMessage(assistantLocalId, "assistant", "", null, null, null, pending = true),
                ),
            )
        }
        updateSendingState()
        viewModelScope.launch {
            launchChatRequestBody(generation, requestId, assistantLocalId, restoreInputOnFailure) { onRequestSent, onEvent ->
                request(conversationId, onRequestSent, onEvent).also { result ->
                    completeChat(requestId, generation, result)
                }
            }
            // After a send that had no conversation, an immediate sync picks up the new
            // conversation instead of waiting for the next poll.
            if (generation == interactionGeneration && conversationId == null) runCatching { syncMessages() }
        }
    }

    /** The final result replaces the request's placeholders under the server's ids. */
    private fun completeChat(requestId: String, generation: Long, result: ChatResult) {
        // Only the current session's results apply. When the result has no server id, the
        // placeholder keeps its local id but stops being pending.
        if (generation != interactionGeneration) return
        _state.update { state ->
            state.copy(
                messages = state.messages.map { message ->
                    when (message.id) {
                        "local-user-$requestId" -> message.copy(id = result.userMessageId ?: message.id, pending = false)
                        "local-assistant-$requestId" -> message.copy(
                            id = result.messageId ?: message.id,
                            content = result.answer,
                            model = result.model,
                            pending = false,
                            artifacts = result.artifacts,
                            sources = result.sources,
                        )
                        else -> message
                    }
                },
            )
        }
    }

    internal fun handleRequestSent(requestId: String, generation: Long) {
        // Removed whatever the generation, so a stale request cannot leave the sending flag stuck
        // on.
        uploadingRequestIds -= requestId
        if (generation == interactionGeneration) updateSendingState()
    }

    internal fun handleStreamEvent(requestId: String, generation: Long, event: ChatStreamEvent) {
        if (generation != interactionGeneration) return
        // The server's user-message id is kept per request for later recovery.
        event.userMessageId?.let { serverMessageIds[requestId] = it }
        val assistantLocalId = "local-assistant-$requestId"
        when {
            // Each delta extends the stored text; for example "Hel" then "lo" shows "Hello".
            event.type == "delta" -> {
                val answer = streamedAnswers[requestId].orEmpty() + event.content
                streamedAnswers[requestId] = answer
                updateMessage(assistantLocalId) { it.copy(content = answer) }
            }
            // The improvement moves to the front, and any older copy with the same id is removed.
            event.type == "improvement" && event.improvement != null -> _state.update { state ->
                state.copy(improvements = listOf(event.improvement) + state.improvements.filterNot { it.id == event.improvement.id })
            }
            // Status text shows in the placeholder until the answer starts streaming.
            event.message.isNotBlank() && streamedAnswers[requestId].isNullOrEmpty() ->
                updateMessage(assistantLocalId) { it.copy(content = event.message) }
        }
    }

    internal suspend fun recoverAcceptedChat(
        requestId: String,
        assistantLocalId: String,
        serverMessageId: String,
        generation: Long,
    ) {
        // The conversation id is read at recovery time, not taken from when the request was sent.
        val conversationId = _state.value.activeConversationId
        try {
            val recovered = io {
                // Status updates from the recovery poll are shown in the placeholder only while
                // the session is still current.
                api.recoverChatResult(serverMessageId, conversationId) { status ->
                    if (generation == interactionGeneration) updateMessage(assistantLocalId) { it.copy(content = status) }
                }
            }
            if (generation != interactionGeneration) return
            _state.update {
                it.copy(
                    messages = mergeRecoveredMessages(recovered.messages, it.messages, requestId, activeChatRequestIds),
                    error = if (recovered.status == "succeeded") it.error else "恒见未完成这次回复（${recovered.status}）",
                )
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels instead of showing an error.
            throw exception
        } catch (exception: Exception) {
            if (generation != interactionGeneration) return
            // The server holds the message already, so the input is not restored.
            markChatRequestFailed(assistantLocalId, "", exception, "回复恢复失败，请稍后刷新")
        }
    }

    /** Drops the request's placeholders and restores the input unless the user typed again. */
    internal fun markChatRequestFailed(
        assistantLocalId: String,
        inputRestore: String,
        exception: Exception,
        sendingError: String,
    ) {
        // The user placeholder id is derived by swapping the prefix, for example
        // "local-assistant-abc" becomes "local-user-abc".
        val userLocalId = assistantLocalId.replaceFirst("local-assistant-", "local-user-")
        _state.update {
            it.copy(
                messages = it.messages.filterNot { message -> message.id == assistantLocalId || message.id == userLocalId },
                messageInput = it.messageInput.ifBlank { inputRestore },
                error = if (exception is HengjianApiException) exception.safeMessage() else sendingError,
            )
        }
    }

    internal fun updateSendingState() {
        // Stays true while any request is unsent; with two sends and one sent, it is still true.
        _state.update { it.copy(sending = uploadingRequestIds.isNotEmpty()) }
    }

    private fun updateMessage(id: String, change: (HengjianMessage) -> HengjianMessage) {
        // Does nothing if the id is absent, such as after completeChat has renamed the
        // placeholder.
        _state.update { state -> state.copy(messages = state.messages.map { if (it.id == id) change(it) else it }) }
    }

    fun sendFeedback(messageId: String) = launchQuietly {
        // Feedback is always sent as "down", and the transcript is then reloaded and merged.
        val notice = io { FeedbackNoticeFetch(this@HengjianViewModel, messageId, "down") }
        val messages = io { FeedbackMessagesFetch(this@HengjianViewModel) }
        _state.update { it.copy(notice = notice, messages = mergeSynchronizedMessages(messages, it.messages)) }
    }

    fun approveImprovement(improvementId: String) =
        updateImprovement { ImprovementNoticeUpdate(this, improvementId, "approved") }

    fun rejectImprovement(improvementId: String) =
        updateImprovement { ImprovementNoticeUpdate(this, improvementId, "rejected") }

    fun rollbackImprovement(improvementId: String) = updateImprovement { rollbackImprovementNotice(improvementId) }

    /** Shows the server's message and reloads the list. */
    private fun updateImprovement(change: suspend () -> String) = launchQuietly {
        // The change runs on the IO dispatcher; its returned string becomes the notice.
        val notice = io { change() }
        val improvements = io { fetchImprovements() }
        _state.update { it.copy(notice = notice, improvements = improvements) }
    }

    fun confirmMemoryCandidate(candidateId: String) = updateMemoryCandidate(candidateId, "confirmed")

    fun rejectMemoryCandidate(candidateId: String) = updateMemoryCandidate(candidateId, "rejected")

    private fun updateMemoryCandidate(candidateId: String, status: String) = launchQuietly {
        // After the status change, both candidates and memories are reloaded.
        val notice = io { MemoryCandidateNoticeUpdate(this@HengjianViewModel, candidateId, status) }
        val candidates = io { MemoryCandidatesFetch(this@HengjianViewModel) }
        val memories = io { MemoryItemsFetch(this@HengjianViewModel) }
        _state.update { it.copy(notice = notice, memoryCandidates = candidates, memories = memories) }
    }

    fun createTask() {
        val title = _state.value.taskInput.trim()
        if (title.isBlank()) return
        launchQuietly {
            // The input is cleared only after both the create and the reload return.
            io { createTaskRequest(title) }
            val tasks = io { loadActiveTasks() }
            _state.update { it.copy(taskInput = "", tasks = tasks) }
        }
    }

    fun openArtifact(context: Context, artifact: HengjianArtifact, onReady: (File) -> Unit) = launchQuietly {
        // The download runs on IO, and onReady then runs in viewModelScope on the main dispatcher.
        onReady(io { downloadArtifactFile(context, artifact) })
    }

    fun saveArtifact(context: Context, artifact: HengjianArtifact, destination: Uri) = launchQuietly {
        io { saveArtifactTo(context, artifact, destination) }
        // The notice is shown only after saveArtifactTo returns.
        _state.update { it.copy(notice = "已保存：${artifact.fileName}") }
    }

    private fun launchQuietly(block: suspend () -> Unit) {
        viewModelScope.launch { launchQuietlyBody(block) }
    }

    /**
     * Runs the block on the IO dispatcher and resumes on the caller's dispatcher with its result.
     */
    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    companion object {
        /**
         * Page size and also the threshold: a page this full means older messages may exist.
         */
        private const val MESSAGE_PAGE_SIZE = 80
        private const val MESSAGE_SYNC_INTERVAL_MILLIS = 5_000L

        internal fun factory(context: Context) = HengjianViewModelFactory(context)
    }
}
