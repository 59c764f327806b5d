// Stand-in for Android's "AndroidKeyStore" (the phone's key store service), which the JVM lacks: a JCA
// provider that keeps AES keys in memory, with working bodies only for the engine calls that MasterKey
// and Tink make. The host (the tests, the example) installs it, as Android does.
package com.dalvero.vpn.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class InMemoryAndroidKeyStore : Provider(NAME, "1.0", "AES keys in memory") {
  init {
    put("KeyStore.$NAME", Store::class.java.name)
    put("KeyGenerator.AES", Generator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    /**
     * Listing, counting, deleting and setting entries throw here, while AndroidKeyStore supports
     * all of them.
     */
    override fun engineAliases(): Enumeration<String> = unused()
    override fun engineSize(): Int = unused()
    override fun engineIsKeyEntry(alias: String): Boolean = unused()
    override fun engineDeleteEntry(alias: String) = unused()
    override fun engineGetCertificateChain(alias: String): Array<Certificate> = unused()
    override fun engineGetCertificate(alias: String): Certificate = unused()
    override fun engineGetCreationDate(alias: String): Date = unused()
    override fun engineIsCertificateEntry(alias: String): Boolean = unused()
    override fun engineGetCertificateAlias(cert: Certificate): String = unused()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
      unused()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unused()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unused()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unused()
  }

  class Generator : KeyGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec
    private lateinit var random: SecureRandom

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
      this.random = random ?: SecureRandom()
    }

    override fun engineInit(random: SecureRandom?) = unused()
    override fun engineInit(keysize: Int, random: SecureRandom?) = unused()

    /**
     * The key is a plain SecretKeySpec whose bytes can be read, and the purposes and modes in the
     * spec are not enforced, unlike AndroidKeyStore keys, whose material never leaves the key
     * store.
     */
    override fun engineGenerateKey(): SecretKey =
      SecretKeySpec(ByteArray(spec.keySize / 8).also(random::nextBytes), "AES").also { keys[spec.keystoreAlias] = it }
  }

  companion object {
    private fun unused(): Nothing = throw UnsupportedOperationException("not used by MasterKey or Tink")

    const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, Key>()

    /** Installs a fresh, empty key store, in place of any from an earlier Robolectric sandbox. */
    fun install() {
      Security.removeProvider(NAME)
      keys.clear()
      Security.addProvider(InMemoryAndroidKeyStore())
    }
  }
}
