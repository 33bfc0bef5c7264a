/*
 * Runs as a WorkManager coroutine job that checks the server for recent emails and posts
 * notifications for ones not seen before. When no session is stored it does nothing; otherwise it
 * refreshes auth state, fetches emails within the freshness window and passes the stored seen-ID
 * set through emailNotificationDelta. The first run only records IDs, so mail present then is not
 * announced; later runs show up to five new emails and then save the updated seen set.
 */
package cn.daltelix.hengjian.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class EmailNotificationWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result {
        val appContext = applicationContext
        val sessionStore = EncryptedSessionStore(appContext)
        if (sessionStore.load() == null) return Result.success()
        val api = HengjianApiClient(
            baseUrl = configuredBaseUrl(),
            sessionStore = sessionStore,
            userAgent = installedAppVersion(appContext).userAgent,
        )
        return try {
            val authState = api.authStatus()
            api.acceptAuthState(authState)
            // Stops quietly when auth is enabled but the session is no longer authenticated; when
            // auth is disabled the fetch goes ahead.
            if (!authState.authenticated && authState.enabled) return Result.success()
            val mobileNotifications = api.mobileNotifications(EMAIL_NOTIFICATION_FRESHNESS_MINUTES.toInt())
            val emails = mobileNotifications.emails
            val prefs = appContext.getSharedPreferences(EMAIL_PREFERENCES, Context.MODE_PRIVATE)
            val initialized = prefs.getBoolean(EMAIL_INITIALIZED, false)
            val seenIds = prefs.getStringSet(EMAIL_SEEN_IDS, emptySet()).orEmpty()
            val delta = emailNotificationDelta(emails, seenIds, initialized)
            // Once initialized, a missing permission returns without saving the seen set, so these
            // emails stay unseen and can still be shown on a later run while they remain fresh.
            if (!initialized || !canPostNotifications(appContext)) {
                if (!initialized) {
                    prefs.edit()
                        .putBoolean(EMAIL_INITIALIZED, true)
                        .putStringSet(EMAIL_SEEN_IDS, delta.seenIds)
                        .apply()
                }
                return Result.success()
            }
            // A failed full-message fetch falls back to the list item, so one error never drops
            // that email's notification.
            val visibleEmails = delta.newEmails.take(MAX_INDIVIDUAL_NOTIFICATIONS).map { email ->
                try {
                    api.emailMessage(email.id)
                } catch (_: Throwable) {
                    email
                }
            }
            showEmailNotifications(appContext, visibleEmails, delta.newEmails.size)
            // The seen set is saved only after posting, so a failure before this point lets the
            // same emails be announced again.
            prefs.edit().putStringSet(EMAIL_SEEN_IDS, delta.seenIds).apply()
            Result.success()
        } catch (error: Exception) {
            // runAttemptCount starts at 0, so at most three retries happen; any other error ends
            // as success so the job is not rescheduled.
            if (runAttemptCount < 3 && error.isRetryableNetworkFailure()) {
                Result.retry()
            } else {
                Result.success()
            }
        }
    }
}
