/*
 * Checks that an RSA signature, given as Base64, was made over a UTF-8 string by the private key
 * matching a Base64 X.509 public key. verify rejects empty input, builds the key through
 * parsePublicKey and passes it to verifySignature, which runs SHA1withRSA. Bad signature encoding
 * and key or signature errors give false, a malformed key spec becomes an IOException, and a
 * missing algorithm becomes a RuntimeException.
 */
package security

import android.text.TextUtils
import android.util.Base64
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

object SignatureVerifier {

    private fun verifySignature(publicKey: PublicKey, signedData: String, signature: String?): Boolean {
        // A signature that is not valid Base64 makes decode throw IllegalArgumentException, and
        // that counts as a failed check.
        val sigBytes = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return false
        }

        try {
            val signatureBytes = Signature.getInstance("SHA1withRSA")
            signatureBytes.initVerify(publicKey)

            val data = signedData.toByteArray(Charsets.UTF_8)
            signatureBytes.update(data)

            return signatureBytes.verify(sigBytes)
        } catch (e: NoSuchAlgorithmException) {
            // A missing SHA1withRSA or RSA provider is a platform fault, not a bad signature, so
            // it is rethrown unchecked instead of returning false.
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
        } catch (e: SignatureException) {
        }

        // Reached only after an InvalidKeyException or SignatureException has been swallowed.
        return false
    }

    @Throws(IOException::class)
    fun parsePublicKey(encodedKey: String?): PublicKey {
        try {
            val decodedKey = Base64.decode(encodedKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance("RSA")
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw IOException("Invalid key specification: $e")
        }
    }

    @Throws(IOException::class)
    fun verify(base64PublicKey: String?, signedData: String, signature: String?): Boolean {
        // TextUtils.isEmpty treats null as empty, so a null key or signature returns false before
        // parsePublicKey or decode ever sees it.
        return if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            false
        } else verifySignature(parsePublicKey(base64PublicKey), signedData, signature)

    }

}
