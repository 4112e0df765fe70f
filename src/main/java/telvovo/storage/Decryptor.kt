/*
 * Reads back a string that Encryptor saved in the shared preferences file, with the Base64
 * ciphertext under the alias and its IV under the alias plus "_IV". Both are decoded and passed to
 * AES-GCM with a key derived from the alias, so decryption works only with the alias that was used
 * to encrypt.
 */
package telvovo.storage

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.util.Base64
import telvovo.view.LoginWebView
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class Decryptor {
    private val TRANSFORMATION: String = "AES/GCM/NoPadding"
    private val SECRET_KEY_HASH_ALGORITHM: String = "SHA-256"

    /**
     * A missing entry reads as the empty default. Nothing here catches exceptions from decoding or
     * decryption, so they reach the caller.
     */
    fun getDecryptData(alias: String, context: Context): String {
        val encryptedDataB64 = context.getSharedPreferences(LoginWebView.PREFERENCES, MODE_PRIVATE)
                .getString(alias, "").toString()
        val ivB64 = context.getSharedPreferences(LoginWebView.PREFERENCES, MODE_PRIVATE)
                .getString(alias + "_IV", "").toString()

        val encryptedData = Base64.decode(encryptedDataB64, Base64.DEFAULT)
        val encryptionIv = Base64.decode(ivB64, Base64.DEFAULT)

       return decryptData(
            alias,
            encryptedData,
            encryptionIv
        )
    }

    private fun decryptData(alias: String, encryptedData: ByteArray, encryptionIv: ByteArray): String {
        val c = Cipher.getInstance(TRANSFORMATION)
        // 128 is the GCM tag length in bits and must match the length used when encrypting.
        // doFinal checks the tag and throws if the ciphertext, IV or key differ.
        val spec = GCMParameterSpec(128, encryptionIv)
        c.init(Cipher.DECRYPT_MODE, getSecretKey(alias), spec)
        val decodedData = c.doFinal(encryptedData)
        return String(decodedData, Charsets.UTF_8)
    }

    fun getSecretKey(alias: String): SecretKey {
        // This matches Encryptor.getSecretKey. The 32-byte SHA-256 digest of the alias becomes a
        // 256-bit AES key.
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
