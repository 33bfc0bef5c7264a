/*
 * Suspends on api.authStatus and returns its AuthState unchanged.
 */
package cn.daltelix.hengjian.android

internal suspend fun HengjianViewModel.fetchAuthStatus(): AuthState {
    return api.authStatus()
}
