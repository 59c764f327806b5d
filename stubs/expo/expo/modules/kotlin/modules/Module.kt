// Stand-in for Expo's module core (expo-modules-core), which cannot be built here: the module base
// class and the definition DSL, keeping what a module declares so that a host can run it.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

/** The result of an Activity started for result, as the host hands it to OnActivityResult. */
class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name: String? = null
    private set
  private var onCreate: () -> Unit = {}
  private var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }

  /**
   * A function in one of three forms: `{ value }`, whose value resolves the promise, or
   * `{ promise: Promise -> }` and `{ arg: T, promise: Promise -> }`, which settle it themselves.
   */
  @Suppress("UNCHECKED_CAST")
  fun AsyncFunction(name: String, body: Function<Any?>) {
    functions[name] = { args, promise ->
      when (body) {
        is Function0<*> -> promise.resolve(body())
        is Function1<*, *> -> (body as (Promise) -> Unit)(promise)
        else -> (body as (Any?, Promise) -> Unit)(args[0], promise)
      }
    }
  }

  /** The host runs this once it has created the module and set its appContext. */
  fun create() = onCreate()

  /** Calls the function JavaScript names; a CodedException thrown by its body rejects the promise. */
  fun call(name: String, args: List<Any?>, promise: Promise) {
    val function = functions[name] ?: throw IllegalArgumentException("No function $name")
    // The body runs at once on the caller's thread, whereas Expo runs an AsyncFunction on the
    // module's background queue; only a CodedException becomes a rejection here, while Expo
    // rejects on other exceptions too.
    try {
      function(args, promise)
    } catch (e: CodedException) {
      promise.reject(e)
    }
  }

  fun activityResult(activity: Activity, payload: OnActivityResultPayload) = onActivityResult(activity, payload)
}
