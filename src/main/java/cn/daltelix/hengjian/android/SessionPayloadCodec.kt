/*
 * Serialises a StoredSession to bytes and back: a version int, then each cookie as a 4-byte
 * big-endian length followed by its UTF-8 bytes. Encoding throws IllegalArgumentException for an
 * empty or oversized cookie, while decoding maps a version mismatch, truncation, bad length or
 * blank value to null.
 */
package cn.daltelix.hengjian.android

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/** Versioned, length-prefixed binary payload for a [StoredSession]. */
internal object SessionPayloadCodec {
    private const val FORMAT_VERSION = 1
    /**
     * The limit counts UTF-8 bytes, not characters.
     */
    private const val MAX_FIELD_BYTES = 16_384

    /**
     * For the cookies "ab" and "x", this gives 4 + (4 + 2) + (4 + 1) = 15 bytes.
     */
    fun encode(session: StoredSession): ByteArray = ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).use { out ->
            out.writeInt(FORMAT_VERSION)
            out.writeSizedUtf8(session.sessionCookie)
            out.writeSizedUtf8(session.csrfCookie)
        }
    }.toByteArray()

    fun decode(payload: ByteArray): StoredSession? = runCatching {
        DataInputStream(ByteArrayInputStream(payload)).use { input ->
            require(input.readInt() == FORMAT_VERSION)
            val session = input.readSizedUtf8()
            val csrf = input.readSizedUtf8()
            // Any bytes left after the second field make the whole payload invalid.
            require(input.available() == 0)
            require(session.isNotBlank() && csrf.isNotBlank())
            StoredSession(session, csrf)
        }
    }.getOrNull()

    private fun DataOutputStream.writeSizedUtf8(value: String) {
        val encoded = value.toByteArray(Charsets.UTF_8)
        require(encoded.size in 1..MAX_FIELD_BYTES)
        writeInt(encoded.size)
        write(encoded)
    }

    private fun DataInputStream.readSizedUtf8(): String {
        val size = readInt()
        require(size in 1..MAX_FIELD_BYTES)
        return ByteArray(size).also(::readFully).toString(Charsets.UTF_8)
    }
}
