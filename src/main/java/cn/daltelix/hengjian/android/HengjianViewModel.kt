package cn.daltelix.hengjian.android

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * The recovered request's own placeholders are always dropped, because the server transcript
 * replaces them.
 */
internal fun mergeRecoveredMessages(
    serverMessages: List<HengjianMessage>,
    currentMessages: List<HengjianMessage>,
    recoveredRequestId: String,
    activeRequestIds: Set<String>,
): List<HengjianMessage> {
    val serverMessageIds = serverMessages.mapTo(mutableSetOf()) { it.id }

    // Local placeholders of the other still-active requests are kept as long as
    // the server transcript does not contain them yet.
    val staleOptimisticMessageIds = (activeRequestIds - recoveredRequestId)
        .flatMapTo(mutableSetOf()) { requestId ->
            listOf("local-user-$requestId", "local-assistant-$requestId")
        }

    val preservedOptimisticMessages = currentMessages.filter {
        // Other local messages are discarded, as are placeholders the server already returned
        // under the same id.
        it.id in staleOptimisticMessageIds && it.id !in serverMessageIds
    }
    return serverMessages + preservedOptimisticMessages
}

internal fun mergeSynchronizedMessages(
    serverMessages: List<HengjianMessage>,
    currentMessages: List<HengjianMessage>,
): List<HengjianMessage> {
    // Server messages replace local copies with the same id; messages missing
    // from the server response are kept.
    val mergedById = linkedMapOf<String, HengjianMessage>()
    // Placeholders are kept out of the map so they never enter the cursor sort.
    currentMessages
        .filterNot { it.id.startsWith("local-") }
        .forEach { mergedById[it.id] = it }
    serverMessages.forEach { mergedById[it.id] = it }

    // Messages without a cursorRowId sort last, and a null createdAt sorts as empty.
    val serverOrdered = mergedById.values.sortedWith(
        compareBy<HengjianMessage> { it.cursorRowId ?: Long.MAX_VALUE }
            .thenBy { it.createdAt.orEmpty() },
    )

    // Local placeholders have no server cursor; they are appended while still pending.
    return serverOrdered + currentMessages.filter {
        // Placeholders that are no longer pending are dropped.
        it.id.startsWith("local-") && it.pending
    }
}

/**
 * Turns failures into user-facing text; a blank message falls back to a generic one.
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
