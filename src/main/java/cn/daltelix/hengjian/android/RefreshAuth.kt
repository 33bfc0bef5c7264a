/*
 * Fetches auth status on the IO dispatcher and stores it unless a newer generation started. It
 * then refreshes data and starts sync unless auth is enabled but unauthenticated.
 */
package cn.daltelix.hengjian.android

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun HengjianViewModel.refreshAuth(requestGeneration: Long) {
    try {
        val authState = withContext(Dispatchers.IO) { fetchAuthStatus() }
        // A newer auth request has started; drop this stale result.
        if (requestGeneration != authRequestGeneration) {
            return
        }
        // A false result while authenticated sets the warning error, and any other outcome clears
        // error.
        val credentialStorageAvailable = api.acceptAuthState(authState)
        _state.update {
            it.copy(
                auth = authState,
                authChecking = false,
                error = if (authState.authenticated && !credentialStorageAvailable) {
                    "已登录，但本机无法安全保存自动登录状态"
                } else {
                    null
                }
            )
        }
        if (!authState.authenticated && authState.enabled) {
            return
        }
        refreshAll()
        startMessageSync()
    } catch (error: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as an error.
        throw error
    } catch (error: Exception) {
        // A superseded request's failure must not overwrite newer state.
        if (requestGeneration == authRequestGeneration) {
            _state.update { it.copy(authChecking = false, error = error.safeMessage()) }
        }
    }
}
