/*
 * Stores one session as a single file under noBackupFilesDir, which Android auto backup leaves
 * out, and reads it back through SessionPayloadCodec. save creates the Keystore key on first use,
 * while load never creates one, so a missing key means no session. All three public calls are
 * synchronized on the store, so on one instance a load never overlaps a save or clear.
 */
package cn.daltelix.hengjian.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps the SessionPayloadCodec payload in private storage, AES/GCM-encrypted with a key that
 * never leaves the Android Keystore. File layout: IV length byte, IV, ciphertext. Any failure
 * gives null or false, so the caller treats the session as not stored.
 */
internal class EncryptedSessionStore(context: Context) : SessionStore {
    private val file = File(context.applicationContext.noBackupFilesDir, "hengjian_session.bin")

    @Synchronized
    override fun load(): StoredSession? = runCatching {
        if (!file.isFile) return null
        val bytes = file.readBytes()
        // The first byte is the IV length, so a 12-byte GCM IV puts the IV in bytes 1 to 12 and
        // the ciphertext from byte 13 on; an empty file throws here and load yields null.
        val ivSize = bytes[0].toInt()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(create = false) ?: return null, GCMParameterSpec(128, bytes, 1, ivSize))
        // doFinal checks the 128-bit tag, so an altered file or a replaced key throws and reads as
        // no session.
        SessionPayloadCodec.decode(cipher.doFinal(bytes, 1 + ivSize, bytes.size - 1 - ivSize))
    }.getOrNull()

    @Synchronized
    override fun save(session: StoredSession): Boolean = runCatching {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied; the cipher generates a fresh one for each save, and it is read back
        // from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key(create = true))
        val encrypted = cipher.doFinal(SessionPayloadCodec.encode(session))
        // The whole payload goes to a .part file first and only then replaces the session file;
        // save returns whatever renameTo reports.
        val partial = File(file.path + ".part")
        partial.writeBytes(byteArrayOf(cipher.iv.size.toByte()) + cipher.iv + encrypted)
        partial.renameTo(file)
    }.getOrElse {
        // An older session must not come back after a failed save.
        file.delete()
        false
    }

    @Synchronized
    override fun clear(): Boolean = !file.exists() || file.delete()

    private fun key(create: Boolean): SecretKey? {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        if (!create) return null
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).apply {
            init(
                KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
        }.generateKey()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "hengjian_session_key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
