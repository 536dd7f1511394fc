// Stand-in for the phone's keystore, which Robolectric lacks: a JCA provider named AndroidKeyStore
// with the services the app's crypto package uses (the key store and AES/HMAC key generators).
// Keys are random bytes kept in memory for the life of the process. Installed for test and launch
// runs by InstallAndroidKeyStore (surefire's listener), never by the app's own code.
package pl.pelrevia.aether.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.junit.runner.notification.RunListener

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Aes::class.java.name)
        put("KeyGenerator.HmacSHA256", HmacSha256::class.java.name)
    }

    companion object {
        val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(mutableMapOf())
    }

    class Store : KeyStoreSpi() {
        /**
         * Returns the raw SecretKeySpec, so getEncoded gives the key bytes; keys in the Android
         * keystore are not exportable and return null there.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        /**
         * Importing a key fails in this stub, unlike the Android keystore, which accepts secret
         * keys through setEntry with a KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("keys come from the key generators")
    }

    /** Generates a key into the store under the KeyGenParameterSpec's alias. */
    open class Generator(private val algorithm: String) : KeyGeneratorSpi() {
        private var alias: String? = null

        // The spec is an Android class from Robolectric's class loader: read its alias by name.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, algorithm).also { keys[alias!!] = it }
    }

    class Aes : Generator("AES")
    class HmacSha256 : Generator("HmacSHA256")
}

/** Surefire's run listener: installs the stand-in once, before any test. */
class InstallAndroidKeyStore : RunListener() {
    init {
        Security.addProvider(AndroidKeyStoreStub())
    }
}
