// Stand-in for the device's credential provider (a sign-in service), which Credential Manager
// falls back to on a device without a system credential service: the app's manifest names it.
// It keeps passkeys in memory and answers with WebAuthn-shaped JSON; nothing is signed.
package credentialprovider

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executor

class StandInProvider(context: Context) : CredentialProvider {

    companion object {
        /** When true, the person closes the sheet instead of answering. */
        var closesSheet = false

        /** Relying party id -> user id -> credential id. */
        private val passkeys = HashMap<String, MutableMap<String, String>>()
    }

    override fun isAvailableOnDevice() = true

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        if (closesSheet) return executor.execute { callback.onError(CreateCredentialCancellationException()) }
        val options = JSONObject((request as CreatePublicKeyCredentialRequest).requestJson)
        val rpId = options.getJSONObject("rp").getString("id")
        val id = encode(UUID.randomUUID().toString().toByteArray())
        passkeys.getOrPut(rpId) { HashMap() }[options.getJSONObject("user").getString("id")] = id
        val response = credential(id, "webauthn.create", options.getString("challenge"), rpId)
        executor.execute { callback.onResult(CreatePublicKeyCredentialResponse(response.toString())) }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        if (closesSheet) return executor.execute { callback.onError(GetCredentialCancellationException()) }
        for (option in request.credentialOptions) {
            val answer = when (option) {
                is GetPublicKeyCredentialOption -> {
                    val options = JSONObject(option.requestJson)
                    val rpId = options.getString("rpId")
                    val (user, id) = passkeys[rpId]?.entries?.firstOrNull()?.toPair() ?: continue
                    val json = credential(id, "webauthn.get", options.getString("challenge"), rpId)
                    PublicKeyCredential(json.apply { getJSONObject("response").put("userHandle", user) }.toString())
                }
                is GetGoogleIdOption -> GoogleIdTokenCredential.Builder()
                    .setId("person@example.com")
                    .setIdToken(idToken(option.serverClientId, option.nonce))
                    .build()
                else -> continue
            }
            return executor.execute { callback.onResult(GetCredentialResponse(answer)) }
        }
        executor.execute { callback.onError(NoCredentialException("no credential for this request")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun credential(id: String, type: String, challenge: String, rpId: String): JSONObject {
        val clientData = JSONObject().put("type", type).put("challenge", challenge).put("origin", "https://$rpId")
        // Holds only clientDataJSON; a WebAuthn response also carries authenticator data and an
        // attestation object or signature, which this stub leaves out.
        return JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
            .put("response", JSONObject().put("clientDataJSON", encode(clientData.toString().toByteArray())))
    }

    /** An unsigned ID token for the given audience and nonce. */
    private fun idToken(audience: String, nonce: String?): String {
        val claims = JSONObject().put("aud", audience).put("nonce", nonce)
        // The signature part is empty and the header says alg none, where a real Google ID token
        // is a signed JWT.
        return encode("""{"alg":"none"}""".toByteArray()) + "." + encode(claims.toString().toByteArray()) + "."
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
