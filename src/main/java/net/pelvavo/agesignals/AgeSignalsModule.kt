package net.pelvavo.agesignals

import agecheck.AccessRequest
import agecheck.AccessResult
import agecheck.AgeCheckRequest
import agecheck.AgeClientFactory
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AgeSignalsModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("AgeSignals")

        AsyncFunction("ask") { promise: Promise ->
            val ctx = appContext.reactContext
            val activity = appContext.currentActivity
            // The access request is built with the activity, so without one no request is made.
            if (ctx == null || activity == null) {
                promise.resolve(mapOf("shared" to false, "why" to "no activity"))
                return@AsyncFunction
            }
            // Every path resolves and none rejects, so the JS side reads "shared" and "why"
            // instead of catching. This catch covers synchronous throws from create, build or
            // requestAccess.
            try {
                val client = AgeClientFactory.create(ctx.applicationContext)
                val request = AccessRequest.builder().setActivity(activity).build()
                client.requestAccess(request)
                    .addOnSuccessListener { info: AccessResult ->
                        // Only status 1 allows the age range to be read
                        if (info.status() == 1) {
                            // The range is fetched only after access succeeds, so a failure here
                            // reports its own message, or "check failed".
                            client.checkAge(AgeCheckRequest.builder().build())
                                .addOnSuccessListener { r -> promise.resolve(mapOf("shared" to true, "ageLower" to r.ageLower(), "ageUpper" to r.ageUpper())) }
                                .addOnFailureListener { e -> promise.resolve(mapOf("shared" to false, "why" to (e.message ?: "check failed"))) }
                        } else {
                            promise.resolve(mapOf("shared" to false, "why" to "not shared"))
                        }
                    }
                    .addOnFailureListener { e -> promise.resolve(mapOf("shared" to false, "why" to (e.message ?: "access failed"))) }
            } catch (t: Throwable) {
                promise.resolve(mapOf("shared" to false, "why" to (t.message ?: "unavailable")))
            }
        }
    }
}
