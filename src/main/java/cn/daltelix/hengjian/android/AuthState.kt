/*
 * The defaults describe an enabled but signed-out session with an empty CSRF token.
 */
package cn.daltelix.hengjian.android

data class AuthState(
    val enabled: Boolean = true,
    val authenticated: Boolean = false,
    val username: String? = null,
    val csrfToken: String = "",
)
