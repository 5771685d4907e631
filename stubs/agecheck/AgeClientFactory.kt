// Stand-in for the app store's age-signals service, which no registry serves. It answers as the
// person would: by default they have not shared their age; a test may set what they shared.
package agecheck

import android.app.Activity
import android.content.Context

object AgeClientFactory {
    /** The status the person's answer gives; 1 means they shared. */
    var status = 0

    /** The age range they shared, or null when the service holds none. */
    var range: AgeRange? = null

    fun create(context: Context) = AgeClient()
}

class AgeClient internal constructor() {
    fun requestAccess(request: AccessRequest) = Task {
        require(request.activity != null) { "an access request needs an activity" }
        AccessResult(AgeClientFactory.status)
    }

    fun checkAge(request: AgeCheckRequest) =
        Task { AgeClientFactory.range ?: throw IllegalStateException("no age range is held") }
}

/** A finished request: its listeners are called at once with its answer or its exception. */
class Task<T> internal constructor(work: () -> T) {
    private val outcome = runCatching(work)

    fun addOnSuccessListener(listener: (T) -> Unit) = apply { outcome.onSuccess(listener) }

    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { outcome.onFailure { listener(it as Exception) } }
}

class AccessRequest private constructor(val activity: Activity?) {
    class Builder {
        private var activity: Activity? = null

        fun setActivity(activity: Activity) = apply { this.activity = activity }

        fun build() = AccessRequest(activity)
    }

    companion object {
        fun builder() = Builder()
    }
}

class AccessResult(private val status: Int) {
    fun status() = status
}

class AgeCheckRequest private constructor() {
    class Builder {
        fun build() = AgeCheckRequest()
    }

    companion object {
        fun builder() = Builder()
    }
}

class AgeRange(private val lower: Int, private val upper: Int) {
    fun ageLower() = lower

    fun ageUpper() = upper
}
