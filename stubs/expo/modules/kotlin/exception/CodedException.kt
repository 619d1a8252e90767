// Stand-in for the Expo host (expo-modules-core): a JS rejection carries `code`.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("react_context_lost", "the app's context is gone", null)
}
