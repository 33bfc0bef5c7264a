/*
 * Shared helpers for the HTTP client: choosing the server, turning server JSON into the app's
 * message, improvement, agent-run, artifact and source objects, and checking responses. Parsing is
 * lenient: required text fields become empty strings, optional ones become null, and array entries
 * that are not objects are dropped, so missing fields do not make these parsers throw. The other
 * helpers read cookies and contract headers from an HttpURLConnection, name and hash uploads, and
 * turn artifact names into usable file names.
 */
package cn.daltelix.hengjian.android

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server the app talks to: the JVM system property hengjian.baseUrl where it is set (a server
 * on this machine for runs and tests), else the production server.
 */
internal fun configuredBaseUrl(): String =
    System.getProperty("hengjian.baseUrl")?.takeIf(String::isNotBlank) ?: HengjianApiContract.ProductionBaseUrl

/** A missing, null or blank field gives null. */
internal fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf(String::isNotBlank)

/**
 * rowid is null both when the key is absent and when it holds JSON null; otherwise optLong reads
 * it, giving 0 for a value that is not a number.
 */
internal fun parseMessage(item: JSONObject): HengjianMessage = HengjianMessage(
    id = item.optString("id"),
    role = item.optString("role"),
    content = item.optString("content"),
    model = item.optStringOrNull("model"),
    createdAt = item.optStringOrNull("created_at"),
    feedbackRating = item.optStringOrNull("feedback_rating"),
    artifacts = item.optJSONArray("artifacts").parseArtifacts(),
    sources = item.optJSONArray("sources").parseSources(),
    cursorRowId = if (item.isNull("rowid")) null else item.optLong("rowid"),
)

/**
 * Both flags default to false, so a response without them gives a candidate that cannot apply a
 * rule and has none active.
 */
internal fun parseImprovement(item: JSONObject): ImprovementCandidate = ImprovementCandidate(
    id = item.optString("id"),
    title = item.optString("title"),
    category = item.optString("category"),
    scope = item.optString("scope"),
    riskLevel = item.optString("risk_level"),
    applicationMode = item.optString("application_mode"),
    suggestion = item.optString("suggestion"),
    rationale = item.optString("rationale"),
    status = item.optString("status"),
    canApplyRuntimeRule = item.optBoolean("can_apply_runtime_rule", false),
    ruleActive = item.optBoolean("rule_active", false),
    createdAt = item.optStringOrNull("created_at"),
)

internal fun parseAgentRun(item: JSONObject): AgentRunState = AgentRunState(
    id = item.optString("id"),
    messageId = item.optString("message_id"),
    status = item.optString("status"),
    error = item.optStringOrNull("error"),
)

/** A missing array gives an empty list; entries that are not objects are skipped. */
internal fun JSONArray?.parseArtifacts(): List<HengjianArtifact> = objects().map { item ->
    HengjianArtifact(
        id = item.optString("id"),
        kind = item.optString("kind"),
        fileName = item.optString("file_name"),
        mimeType = item.optString("mime_type"),
        sizeBytes = item.optLong("size_bytes", 0),
        sha256 = item.optString("sha256"),
        status = item.optString("status"),
        downloadUrl = item.optString("download_url"),
        previewUrl = item.optStringOrNull("preview_url"),
    )
}

internal fun JSONArray?.parseSources(): List<HengjianSource> = objects().map { item ->
    HengjianSource(
        title = item.optString("title"),
        url = item.optString("url"),
        snippet = item.optString("snippet"),
        provider = item.optString("provider"),
        sourceKind = item.optString("source_kind"),
        locator = item.optString("locator"),
        credibilityLabel = item.optString("credibility_label"),
    )
}

/**
 * optJSONObject returns null for entries that are not objects, and mapNotNull drops them; an array
 * [{...}, 3, null] yields one object.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { index -> optJSONObject(index) }

/** Failures of the connection itself, which a later attempt may not meet. */
internal fun Throwable.isRetryableNetworkFailure(): Boolean = when (this) {
    is SocketTimeoutException, is UnknownHostException, is ConnectException,
    is NoRouteToHostException, is SocketException -> true
    else -> false
}

/**
 * A version header that differs from the contract fails the call. With requireSuccessHeader, a
 * successful response must also declare the SSE version.
 */
internal fun HttpURLConnection.validateContractVersion(requireSuccessHeader: Boolean) {
    val apiVersion = getHeaderField(HengjianApiContract.ApiVersionHeader)
    val sseVersion = getHeaderField(HengjianApiContract.SseVersionHeader)
    // An absent header passes this check; only a header that is present with another value fails.
    if ((apiVersion != null && apiVersion != HengjianApiContract.ApiVersion) ||
        (sseVersion != null && sseVersion != HengjianApiContract.SseVersion)
    ) {
        throw HengjianApiException("恒见服务端接口版本不兼容，请更新应用")
    }
    // Example: with requireSuccessHeader, a 200 response lacking the SSE header throws, while a
    // 404 without headers returns normally so the caller can handle the error status.
    if (requireSuccessHeader && responseCode in 200..299 && sseVersion == null) {
        throw HengjianApiException("恒见服务端未声明接口版本，请稍后重试")
    }
}

/**
 * Header names are compared without regard to case, and the null key HttpURLConnection uses for
 * the status line compares false; all values of matching entries are flattened in order.
 */
internal fun HttpURLConnection.setCookieHeaders(): List<String> =
    headerFields.entries.filter { it.key.equals("Set-Cookie", ignoreCase = true) }.flatMap { it.value }

internal fun Context.displayName(uri: Uri): String {
    val queried = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()
    // Fallback order: the provider's display name, then the URI's last path segment, then the
    // literal upload. Example: a URI ending in /docs/42 whose query finds no name yields 42.
    return queried?.takeIf(String::isNotBlank) ?: uri.lastPathSegment?.takeIf(String::isNotBlank) ?: "upload"
}

/** Quotes and line breaks would end the multipart header early, so they are percent-encoded. */
internal fun String.escapeMultipart(): String =
    replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A")

/** Reads the stream to its end: the byte count and the lowercase hex SHA-256 of the bytes. */
internal fun InputStream.measureAndSha256(): Pair<Long, String> {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0L
    while (true) {
        // read returns -1 only at the end; a count of 0 adds nothing and the loop reads again.
        val count = read(buffer)
        if (count < 0) break
        digest.update(buffer, 0, count)
        total += count
    }
    // %02x formats each signed byte as two unsigned hex digits, so -1 becomes ff, and the 32-byte
    // digest becomes 64 characters.
    return total to digest.digest().joinToString("") { "%02x".format(it) }
}

/** Keeps the last path segment, replaces characters file systems reject and never starts with a dot. */
internal fun safeArtifactFileName(fileName: String, kind: String): String =
    fileName.substringAfterLast('/').substringAfterLast('\\')
        .replace(Regex("[\\p{Cntrl}:*?\"<>|]"), "_")
        .trim().trimStart('.').take(100)
        .ifBlank { "${kind.ifBlank { "artifact" }.replace(Regex("[^A-Za-z0-9_-]"), "_")}-artifact" }
