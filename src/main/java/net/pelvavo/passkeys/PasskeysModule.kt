package net.pelvavo.passkeys

import android.os.Build
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Passkeys, natively, through Credential Manager.
//
// Nothing is stored here. These calls take JSON and give JSON back.

class PasskeysModule : Module() {

    // One scope for the life of the module, on the main thread, because every call
    // ends by resolving a Promise.
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun definition() = ModuleDefinition {
        Name("Passkeys")

        // Cheap, and answered first, because everything else is pointless without it.
        // Needs API 28 or later.
        Function("available") {
            // The && short-circuits, so below API 28 the activity is never asked for. For example,
            // API 27 gives false straight away.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && appContext.currentActivity != null
        }

        // Register a passkey. `requestJson` is the WebAuthn options the client got from
        // the server, verbatim, and we hand it to the platform untouched. What comes back
        // is the WebAuthn response as JSON, also untouched.
        //
        // Never rejects: every outcome resolves with "ok" and, on failure, a "why", so a
        // person who cancels the sheet is told they cancelled.
        AsyncFunction("create") { requestJson: String, promise: Promise ->
            val activity = appContext.currentActivity ?: run {
                // The return leaves the function, so the promise is settled exactly once. It also
                // lets `activity` be non-null from here on.
                promise.resolve(mapOf("ok" to false, "why" to "no activity")); return@AsyncFunction
            }
            // launch returns at once and this function ends before the sheet closes. The promise
            // is settled later, from inside the coroutine.
            scope.launch {
                try {
                    val credential = CredentialManager.create(activity)
                        .createCredential(activity, CreatePublicKeyCredentialRequest(requestJson))
                    // The safe cast turns both another response type and a missing JSON into the
                    // failure branch below.
                    val json = (credential as? CreatePublicKeyCredentialResponse)?.registrationResponseJson
                    if (json == null) {
                        promise.resolve(mapOf("ok" to false, "why" to "the platform returned no credential"))
                        // Without this return, the success line below would also run and settle
                        // the same promise a second time.
                        return@launch
                    }
                    promise.resolve(mapOf("ok" to true, "json" to json))
                } catch (e: CreateCredentialCancellationException) {
                    // This catch must stay above the Throwable one. The first matching catch wins,
                    // so below it a cancellation would be reported as a plain failure with no
                    // "cancelled" flag.
                    promise.resolve(mapOf("ok" to false, "cancelled" to true, "why" to "cancelled"))
                } catch (e: Throwable) {
                    // Every other platform failure lands here, reported in the platform's
                    // own words.
                    promise.resolve(mapOf("ok" to false, "why" to (e.message ?: "this device refused")))
                }
            }
        }

        // Sign in with a passkey, optionally offering a Google account as a second row of
        // the same sheet.
        //
        // `requestJson` is WebAuthn options, verbatim. The Google option is only added when
        // both `googleClientId` and `nonce` are given.
        //
        // What comes back is either the WebAuthn assertion as JSON or the Google ID token.
        AsyncFunction("signIn") { requestJson: String, googleClientId: String?, nonce: String?, promise: Promise ->
            val activity = appContext.currentActivity ?: run {
                promise.resolve(mapOf("ok" to false, "why" to "no activity")); return@AsyncFunction
            }
            scope.launch {
                try {
                    val options = buildList<CredentialOption> {
                        // The passkey option is always sent; only the Google option depends on the
                        // arguments.
                        add(GetPublicKeyCredentialOption(requestJson))
                        // Google is asked to bind the token to the given nonce.
                        if (googleClientId != null && nonce != null)
                            // With the filter off, any Google account on the device is offered,
                            // not only ones that already signed in to this app.
                            add(GetGoogleIdOption.Builder()
                                .setServerClientId(googleClientId)
                                .setFilterByAuthorizedAccounts(false)
                                .setNonce(nonce)
                                .build())
                    }
                    val result = CredentialManager.create(activity).getCredential(
                        activity, GetCredentialRequest(options))
                    // Every branch resolves, so the caller always gets exactly one answer.
                    when (val c = result.credential) {
                        is PublicKeyCredential -> promise.resolve(
                            mapOf("ok" to true, "kind" to "passkey", "json" to c.authenticationResponseJson))
                        is CustomCredential -> when (c.type) {
                            // Anything other than a Google ID token is refused here.
                            GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL ->
                                promise.resolve(mapOf("ok" to true, "kind" to "google",
                                    "idToken" to GoogleIdTokenCredential.createFrom(c.data).idToken))
                            else -> promise.resolve(mapOf("ok" to false,
                                "why" to "that is not a credential this app can use"))
                        }
                        else -> promise.resolve(mapOf("ok" to false,
                            "why" to "that is not a credential this app can use"))
                    }
                } catch (e: GetCredentialCancellationException) {
                    // As in create, this catch must come before the Throwable one, or
                    // cancellations lose their "cancelled" flag.
                    promise.resolve(mapOf("ok" to false, "cancelled" to true, "why" to "cancelled"))
                } catch (e: Throwable) {
                    // Only user cancellation is told apart; every other failure is reported
                    // in the platform's own words.
                    promise.resolve(mapOf("ok" to false, "why" to (e.message ?: "this device knows nobody here")))
                }
            }
        }
    }
}
