package pl.pelrevia.aether.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

/**
 * The key that seals the risala library's state file: an HMAC, under a secret that never leaves
 * the Android keystore, of a fixed label. The same 32 bytes on every call on this install.
 */
object KeystorePickle {
    private const val ALIAS = "aether_pickle"

    fun pickleKey(): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(keystoreKey(ALIAS, KeyProperties.KEY_ALGORITHM_HMAC_SHA256) {
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN).build()
        })
        return mac.doFinal("risala state pickle key".toByteArray())
    }
}

/** The keystore's key under alias, generated there on first use. */
internal fun keystoreKey(alias: String, algorithm: String, spec: () -> KeyGenParameterSpec): SecretKey {
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (ks.getKey(alias, null) as SecretKey?)?.let { return it }
    return KeyGenerator.getInstance(algorithm, "AndroidKeyStore").run {
        init(spec())
        generateKey()
    }
}
