// Stand-in for Expo's module core (expo-modules-core), which cannot be built here.
package expo.modules.kotlin.exception

/** An error with a code that reaches JavaScript as the promise's rejection. */
open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
