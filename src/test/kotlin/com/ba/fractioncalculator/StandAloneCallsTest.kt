/*
 * Tests helpers that need no screen: the signature check of purchase data, resource lookup by
 * name, the number strings shown, and the ad-free flag. Robolectric supplies the application
 * context and android.util.Base64.
 */
package com.ba.fractioncalculator

import android.content.Context
import android.util.Base64
import com.ba.fractioncalculator.utils.AppUtils
import com.ba.fractioncalculator.utils.ResourceUtils
import com.ba.fractioncalculator.utils.StringUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import security.SignatureVerifier
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature

@RunWith(RobolectricTestRunner::class)
class StandAloneCallsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun signatureVerifierAcceptsOnlyTheSignedData() {
        // A new key pair signs the text with SHA1withRSA. The public key and the signature are
        // passed to the verifier Base64-encoded.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val signer = Signature.getInstance("SHA1withRSA")
        signer.initSign(keys.private)
        signer.update("purchase data".toByteArray())
        val signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT)
        val publicKey = Base64.encodeToString(keys.public.encoded, Base64.DEFAULT)

        assertTrue(SignatureVerifier.verify(publicKey, "purchase data", signature))
        // A changed text, a signature that isn't Base64, and an empty key each give false rather
        // than throwing.
        assertFalse(SignatureVerifier.verify(publicKey, "other data", signature))
        assertFalse(SignatureVerifier.verify(publicKey, "purchase data", "not base64 !"))
        assertFalse(SignatureVerifier.verify("", "purchase data", signature))
        // Bytes that decode from Base64 but don't form a key make verify throw IOException, and
        // the test expects that.
        try {
            SignatureVerifier.verify(Base64.encodeToString("no key".toByteArray(), Base64.DEFAULT), "purchase data", signature)
            throw AssertionError("a key that is no key was read")
        } catch (e: IOException) {
            // an invalid key specification
        }
    }

    @Test
    fun resourceIdsAreFoundByName() {
        assertEquals(R.string.app_name, ResourceUtils.getStringResourceId("app_name"))
        // A name with no resource gives -1, not 0.
        assertEquals(-1, ResourceUtils.getStringResourceId("no_such_string"))
        assertEquals(-1, ResourceUtils.getDrawableResourceId("no_such_drawable"))
    }

    @Test
    fun stringRulesOfTheNumbersShown() {
        // Only the whole part is grouped, and the given separator and decimal mark are used as
        // passed. A sign or fewer than four digits leaves the number unchanged.
        assertEquals("1 234 567.891", StringUtils.groupThousandsInNumber("1234567.891", " ", "."))
        assertEquals("123", StringUtils.groupThousandsInNumber("123", " ", "."))
        assertEquals("-123", StringUtils.groupThousandsInNumber("-123", " ", "."))
        // strikethrough puts U+0336, a combining stroke, after each character.
        assertEquals("1\u03362\u03361\u0336", StringUtils.strikethrough("121"))
        assertEquals("Fraction", StringUtils.capitalize("fraction"))
    }

    @Test
    fun adsShowUntilTheAdFreeVersionIsBought() {
        // Ads show before any purchase. After setAdFree(true), both calls see the purchase.
        assertTrue(AppUtils.shouldShowAds(context))
        assertFalse(AppUtils.isAdFreePurchased(context))

        AppUtils.setAdFree(context, true)

        assertFalse(AppUtils.shouldShowAds(context))
        assertTrue(AppUtils.isAdFreePurchased(context))
    }
}
