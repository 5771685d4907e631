/*
 * Runs PasskeysModule's available, create and signIn through the Example host against Credential
 * Manager, which on this device without a credential service answers through StandInProvider.
 * Results are decoded back from the returned JSON and ID token to check which challenge, audience
 * and nonce reached the provider. StandInProvider.closesSheet makes the provider cancel, and the
 * @After method resets it after each test.
 */
package net.pelvavo.passkeys

import credentialprovider.StandInProvider
import example.Example
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PasskeysModuleTest {
    private val passkeys = Example.load(PasskeysModule(), Example.activity())
    private val cancelled = mapOf("ok" to false, "cancelled" to true, "why" to "cancelled")

    @After
    fun answer() {
        StandInProvider.closesSheet = false
    }

    private fun create(challenge: String, rpId: String) = Example.await(
        passkeys, "create",
        """{"challenge":"$challenge","rp":{"id":"$rpId","name":"Shop"},"user":{"id":"dXNlcg","name":"p",
        |"displayName":"P"},"pubKeyCredParams":[{"type":"public-key","alg":-7}]}""".trimMargin()
    ) as Map<*, *>

    private fun signIn(challenge: String, rpId: String, clientId: String? = null, nonce: String? = null) =
        Example.await(passkeys, "signIn", """{"challenge":"$challenge","rpId":"$rpId"}""", clientId, nonce) as Map<*, *>

    private fun decode(part: String) = String(Base64.getUrlDecoder().decode(part))

    /**
     * Decodes clientDataJSON, which the provider encodes as unpadded URL-safe Base64.
     */
    private fun clientData(answer: Map<*, *>) =
        decode(JSONObject(answer["json"] as String).getJSONObject("response").getString("clientDataJSON"))

    @Test
    fun availableNeedsAnActivity() {
        assertEquals(true, passkeys.call("available"))
        assertEquals(false, Example.load(PasskeysModule(), null).call("available"))
    }

    @Test
    fun createRegistersAPasskeyOrSaysWhyNot() {
        val created = create("Y3JlYXRl", "shop.example")
        assertEquals(true, created["ok"])
        assertTrue(clientData(created).contains("\"challenge\":\"Y3JlYXRl\""))

        val invalid = Example.await(passkeys, "create", "not json") as Map<*, *>
        // The why names the missing user.name field rather than reporting a JSON parse error.
        assertEquals(mapOf("ok" to false, "why" to "user.name must be defined in requestJson"), invalid)

        StandInProvider.closesSheet = true
        assertEquals(cancelled, create("Y3JlYXRl", "shop.example"))
    }

    @Test
    fun signInGivesAPasskeyOrAGoogleToken() {
        // Registers a passkey for shop.example so the next signIn finds one there.
        create("Y3JlYXRl", "shop.example")
        val passkey = signIn("c2lnbg", "shop.example", "client-1", "nonce-1")
        assertEquals(true to "passkey", passkey["ok"] to passkey["kind"])
        assertTrue(clientData(passkey).contains("\"challenge\":\"c2lnbg\""))

        // No passkey exists for other.example, so the provider passes over the passkey option and
        // answers the Google option built from the client id and nonce.
        val google = signIn("c2lnbg", "other.example", "client-1", "nonce-1")
        assertEquals(true to "google", google["ok"] to google["kind"])
        // The token's claims are its second dot-separated part.
        val claims = JSONObject(decode((google["idToken"] as String).split(".")[1]))
        assertEquals("client-1" to "nonce-1", claims.getString("aud") to claims.getString("nonce"))
    }

    @Test
    fun signInSaysWhyNot() {
        // Without a client id and with no passkey for other.example, the test expects a failure.
        assertEquals(false, signIn("c2lnbg", "other.example")["ok"])
        val noActivity = Example.load(PasskeysModule(), null)
        assertEquals(mapOf("ok" to false, "why" to "no activity"), Example.await(noActivity, "signIn", "{}", null, null))
        StandInProvider.closesSheet = true
        assertEquals(cancelled, signIn("c2lnbg", "other.example", "client-1", "nonce-1"))
    }
}
