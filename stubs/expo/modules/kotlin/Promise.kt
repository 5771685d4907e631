// Stand-in for Expo's module API (the host's side), which needs a phone and React Native:
// the app context that Expo hands each module, and the promise of an async function.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** What the host hands a module: the React context and the current activity, when there is one. */
class AppContext(val reactContext: Context?, val currentActivity: Activity?)

/** An async function's answer to JavaScript. */
fun interface Promise {
    fun resolve(value: Any?)
}
