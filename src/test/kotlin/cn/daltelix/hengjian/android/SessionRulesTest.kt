/*
 * Checks the rules for keeping a login session: SessionPayloadCodec must round-trip a two-field
 * StoredSession, including non-ASCII text, and reject malformed bytes with null. SessionCookieJar
 * must track only the session and CSRF cookies, write the pair to a SessionStore once both are
 * known, and follow AuthState updates.
 */
package cn.daltelix.hengjian.android

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionRulesTest {
    /**
     * save keeps the session and returns true only when canSave is set; otherwise it empties
     * stored and reports failure, which lets a test simulate a store that cannot write.
     */
    private class MemoryStore(var stored: StoredSession? = null, val canSave: Boolean = true) : SessionStore {
        override fun load() = stored
        override fun save(session: StoredSession): Boolean {
            stored = session.takeIf { canSave }
            return canSave
        }
        override fun clear(): Boolean {
            stored = null
            return true
        }
    }

    @Test
    fun payloadRoundTripsAndRejectsBadInput() {
        val encoded = SessionPayloadCodec.encode(StoredSession("a", "b"))
        assertEquals(14, encoded.size)
        assertEquals(StoredSession("a", "b"), SessionPayloadCodec.decode(encoded))
        assertEquals(StoredSession("会话", "令牌"), SessionPayloadCodec.decode(SessionPayloadCodec.encode(StoredSession("会话", "令牌"))))
        // Malformed bytes must give null rather than throw: an extra trailing byte, a cut to 10
        // bytes, one altered byte and a hand-built array.
        assertNull(SessionPayloadCodec.decode(encoded + byteArrayOf(0)))
        assertNull(SessionPayloadCodec.decode(encoded.copyOf(10)))
        assertNull(SessionPayloadCodec.decode(encoded.copyOf().also { it[3] = 2 }))
        assertNull(SessionPayloadCodec.decode(byteArrayOf(0, 0, 0, 1, 0x7f, 0, 0, 0)))
        // A blank field still encodes but is refused on decode, while an empty field already fails
        // in encode.
        assertNull(SessionPayloadCodec.decode(SessionPayloadCodec.encode(StoredSession(" ", "b"))))
        assertTrue(runCatching { SessionPayloadCodec.encode(StoredSession("", "b")) }.isFailure)
        assertArrayEquals(encoded, SessionPayloadCodec.encode(StoredSession("a", "b")))
    }

    @Test
    fun cookieJarKeepsOnlySessionCookiesAndPersistsPairs() {
        val store = MemoryStore()
        val jar = SessionCookieJar(store)
        assertNull(jar.cookieHeader())
        jar.storeCookies(listOf("other=x; Path=/", "=y", "hengjian_session=s1; HttpOnly"))
        assertEquals("hengjian_session=s1", jar.cookieHeader())
        // Nothing is saved until both the session cookie and the CSRF cookie have arrived.
        assertNull("one cookie alone is not stored", store.stored)
        jar.storeCookies(listOf("hengjian_csrf=c1; Path=/"))
        assertEquals(StoredSession("s1", "c1"), store.stored)
        assertEquals("hengjian_session=s1; hengjian_csrf=c1", jar.cookieHeader())
        assertEquals("c1", jar.csrfToken())

        assertTrue(jar.acceptAuthState(AuthState(enabled = true, authenticated = true, csrfToken = "c2")))
        assertEquals(StoredSession("s1", "c2"), store.stored)
        // An empty CSRF token in the auth state keeps the previous token.
        assertTrue(jar.acceptAuthState(AuthState(enabled = true, authenticated = true, csrfToken = "")))
        assertEquals("c2", jar.csrfToken())

        jar.storeCookies(listOf("hengjian_session=; Max-Age=0"))
        assertFalse(jar.hasSession())
        assertNull(store.stored)

        val restored = SessionCookieJar(MemoryStore(StoredSession("s9", "c9")))
        assertTrue(restored.hasSession())
        assertTrue(restored.acceptAuthState(AuthState(enabled = true, authenticated = true)))
        // An unauthenticated state drops the restored session, so no Cookie header is sent.
        restored.acceptAuthState(AuthState(enabled = true, authenticated = false))
        assertNull(restored.cookieHeader())

        val failing = SessionCookieJar(MemoryStore(canSave = false))
        failing.storeCookies(listOf("hengjian_session=s", "hengjian_csrf=c"))
        // With a store that cannot save, accepting an authenticated state reports false.
        assertFalse(failing.acceptAuthState(AuthState(enabled = true, authenticated = true)))
    }
}
