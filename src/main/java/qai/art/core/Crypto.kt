package qai.art.core

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM under a key shared with the AI bridge server: Base64 (no line breaks) of a random
 * 12-byte IV followed by the ciphertext and its 16-byte tag.
 */
object Crypto {
    private val key = SecretKeySpec("qai-art-aibridge-shared-key-0001".toByteArray(), "AES")
    private val random = SecureRandom()

    fun encrypt(text: String): String {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }
}
