// Stand-in for Expo's module API (the host's side), which needs a phone and React Native:
// a module, its definition, and the by-name call the host makes from JavaScript.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
    /** Set by the host before it reads the definition. */
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinition
}

/** A module's name and its functions, each kept under its name. */
@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
    var name = ""
        private set
    private val functions = HashMap<String, (List<Any?>, Promise?) -> Any?>()

    init {
        body()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun Function(name: String, body: () -> Any?) {
        functions[name] = { _, _ -> body() }
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        functions[name] = { _, promise -> body(promise!!) }
    }

    fun <A> AsyncFunction(name: String, body: (A, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as A, promise!!) }
    }

    fun <A, B, C> AsyncFunction(name: String, body: (A, B, C, Promise) -> Unit) {
        functions[name] = { args, promise -> body(args[0] as A, args[1] as B, args[2] as C, promise!!) }
    }

    /**
     * The host's call from JavaScript: the function named, with JavaScript's arguments. A plain
     * function's value is returned; an async function answers through the promise.
     */
    fun call(name: String, args: List<Any?> = emptyList(), promise: Promise? = null): Any? =
        functions.getValue(name)(args, promise)
}
