/*
 * Keeps the session and CSRF cookies in memory, seeds them from the session store at construction,
 * and turns them into a request Cookie header and a CSRF token. Set-Cookie headers and auth states
 * update the map, and each change is mirrored to the store: saved when both cookies are set,
 * cleared otherwise. Every public method is synchronized on the instance, so calls from several
 * threads take turns on the one map.
 */
package cn.daltelix.hengjian.android

class SessionCookieJar(
    private val sessionStore: SessionStore,
) {
    /**
     * Insertion-ordered map keyed by cookie name; it only ever holds the two supported names.
     */
    private val cookies = linkedMapOf<String, String>()

    init {
        sessionStore.load()?.let { stored ->
            cookies[SESSION_COOKIE_NAME] = stored.sessionCookie
            cookies[CSRF_COOKIE_NAME] = stored.csrfCookie
        }
    }

    @Synchronized
    fun hasSession() = !cookies[SESSION_COOKIE_NAME].isNullOrBlank()

    @Synchronized
    fun cookieHeader(): String? {
        // The session cookie comes first, as in "hengjian_session=a; hengjian_csrf=b"; the result
        // is null when neither cookie is present.
        return listOfNotNull(
            cookies[SESSION_COOKIE_NAME]?.let { "$SESSION_COOKIE_NAME=$it" },
            cookies[CSRF_COOKIE_NAME]?.let { "$CSRF_COOKIE_NAME=$it" },
        )
            .takeIf { it.isNotEmpty() }
            ?.joinToString("; ")
    }

    @Synchronized
    fun csrfToken(): String? = cookies[CSRF_COOKIE_NAME]?.takeIf { it.isNotBlank() }

    // Only supported cookies are kept; a blank value removes the cookie.
    @Synchronized
    fun storeCookies(setCookieHeaders: List<String>) {
        var changed = false
        setCookieHeaders.forEach { header ->
            val cookiePair = header.substringBefore(';')
            val separator = cookiePair.indexOf('=')
            // A header with no '=' or with an empty name (separator at 0) is skipped.
            if (separator <= 0) return@forEach
            val name = cookiePair.substring(0, separator).trim()
            if (name !in SUPPORTED_COOKIE_NAMES) return@forEach
            val value = cookiePair.substring(separator + 1).trim()
            if (value.isBlank()) cookies.remove(name) else cookies[name] = value
            // A removal also counts as a change, so blanking a cookie leads to the stored session
            // being cleared.
            changed = true
        }
        if (changed) persistOrClear()
    }

    @Synchronized
    fun acceptAuthState(state: AuthState): Boolean {
        // An unauthenticated state empties memory and the store, and returns the store's clear
        // result.
        if (!state.authenticated) return clear()
        // A blank token keeps any existing CSRF cookie rather than erasing it.
        if (state.csrfToken.isNotBlank()) cookies[CSRF_COOKIE_NAME] = state.csrfToken
        return persistOrClear()
    }

    @Synchronized
    fun clear(): Boolean {
        cookies.clear()
        // Memory is emptied before the store is asked, so it stays empty even when the store
        // reports failure.
        return sessionStore.clear()
    }

    // Persists only when both cookies are present; otherwise clears the stored session.
    private fun persistOrClear(): Boolean {
        val session = cookies[SESSION_COOKIE_NAME]
        val csrf = cookies[CSRF_COOKIE_NAME]
        return if (!session.isNullOrBlank() && !csrf.isNullOrBlank()) {
            sessionStore.save(StoredSession(sessionCookie = session, csrfCookie = csrf))
        } else {
            sessionStore.clear()
        }
    }

    private companion object {
        const val SESSION_COOKIE_NAME = "hengjian_session"
        const val CSRF_COOKIE_NAME = "hengjian_csrf"
        val SUPPORTED_COOKIE_NAMES = setOf(SESSION_COOKIE_NAME, CSRF_COOKIE_NAME)
    }
}
