/*
 * Encrypts a string with AES-GCM under a key derived from an alias and saves the result in the
 * shared preferences file, where Decryptor reads it back. Each call overwrites the ciphertext
 * stored under the alias and the IV stored under the alias plus "_IV".
 */
package telvovo.storage

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.util.Base64
import telvovo.view.LoginWebView
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class Encryptor(private val context: Context) {

    /**
     * Each encrypt call sets these to its own ciphertext and IV, replacing the previous call's
     * values.
     */
    private var encryption: ByteArray? = null
    private var iv: ByteArray? = null

    private val TRANSFORMATION: String = "AES/GCM/NoPadding"
    private val SECRET_KEY_HASH_ALGORITHM: String = "SHA-256"

    fun encrypt(alias: String, textToEncrypt: String): String {
        val cipher: Cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the provider picks a fresh one. It has to be stored because
        // decryption needs the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(alias))
        iv = cipher.iv

        encryption = cipher.doFinal(textToEncrypt.toByteArray(Charsets.UTF_8))

        // The two values are written by separate apply calls, which save asynchronously. The
        // returned string is the same Base64 ciphertext that is stored.
        context.getSharedPreferences(LoginWebView.PREFERENCES, MODE_PRIVATE).edit().putString(alias, Base64.encodeToString(encryption, Base64.DEFAULT)).apply()
        context.getSharedPreferences(LoginWebView.PREFERENCES, MODE_PRIVATE).edit().putString(alias + "_IV", Base64.encodeToString(iv, Base64.DEFAULT)).apply()

        return Base64.encodeToString(encryption, Base64.DEFAULT)
    }

    fun getSecretKey(alias: String): SecretKey {
        val keyBytes: ByteArray = createKeyBytes(alias)
        return SecretKeySpec(keyBytes, TRANSFORMATION)
    }

    // Key material is the SHA-256 digest of the given string
    protected fun createKeyBytes(key: String): ByteArray {
        val keyDigest = MessageDigest.getInstance(SECRET_KEY_HASH_ALGORITHM)
        keyDigest.reset()
        return keyDigest.digest(key.toByteArray(Charsets.UTF_8))
    }
}
