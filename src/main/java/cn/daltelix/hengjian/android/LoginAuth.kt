/*
 * Calls api.login with the credentials plus a fixed third string argument.
 */
package cn.daltelix.hengjian.android

internal suspend fun HengjianViewModel.loginAuth(
    username: String,
    password: String
): AuthState {
    return api.login(username, password, "恒见 Android")
}
