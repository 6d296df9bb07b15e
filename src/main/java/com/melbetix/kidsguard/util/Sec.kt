/*
 * Holds two helpers for server calls that share no state. encParams serialises a parameter map to
 * JSON, encrypts it with AES/CBC/PKCS5Padding under the UTF-8 bytes of PARAM_KEY and a fresh IV,
 * and Base64-encodes the IV followed by the ciphertext. pinned builds a TLS context whose trust
 * manager accepts only the certificate in PINNED_CERT_PEM, and returns null when that constant is
 * blank or any step throws.
 */
package com.melbetix.kidsguard.util

import android.util.Base64
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

/** 请求参数加密 + 固定证书通道。 */
object Sec {
    // 参数加密密钥（AES-128，与服务端一致）
    private const val PARAM_KEY = "KG_PARAM_KEY_16B"
    // 固定证书（PEM）；占位为空时不走固定证书通道
    private const val PINNED_CERT_PEM = ""

    /** params → JSON → AES/CBC（随机 IV 放在密文前）→ URL 安全 Base64（单行）。 */
    fun encParams(params: Map<String, String>): String {
        // A new random IV per call makes equal maps encrypt differently; it is prepended to the
        // ciphertext so it can be read back from the first 16 decoded bytes.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // Cipher.init throws if the UTF-8 key is not 16, 24 or 32 bytes long.
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(PARAM_KEY.toByteArray(Charsets.UTF_8), "AES"), IvParameterSpec(iv))
        // Padding rounds up to whole 16-byte blocks: 20 bytes of JSON become 32 bytes of
        // ciphertext, 48 bytes with the IV, and 64 Base64 characters.
        val body = c.doFinal(JSONObject(params).toString().toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + body, Base64.NO_WRAP or Base64.URL_SAFE)
    }

    /** 只信固定证书的 SSLContext；证书还是占位值时返回 null。 */
    fun pinned(): Pair<SSLContext, X509TrustManager>? {
        if (PINNED_CERT_PEM.isBlank()) return null
        return try {
            val cert = CertificateFactory.getInstance("X.509").generateCertificate(PINNED_CERT_PEM.byteInputStream())
            // load(null, null) creates an empty keystore, so the single entry added is the only
            // trust anchor.
            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("pinned", cert) }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
            // first() throws when no X509 manager is present; the catch below turns that, like an
            // unparsable PEM, into null.
            val tm = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
            SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) } to tm
        } catch (e: Exception) { null }
    }
}
