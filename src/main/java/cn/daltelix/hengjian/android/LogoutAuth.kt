/*
 * Calls api.logout and returns the AuthState it yields.
 */
package cn.daltelix.hengjian.android

internal suspend fun HengjianViewModel.logoutAuth(): AuthState {
    return api.logout()
}
