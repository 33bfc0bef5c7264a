package cn.daltelix.hengjian.android

/** Session and CSRF cookies of an authenticated session. */
data class StoredSession(val sessionCookie: String, val csrfCookie: String)
