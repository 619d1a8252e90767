// Stand-in for the Expo host (expo-modules-core): the members that the modules call, in the
// packages that they import. No Expo runtime runs here; ModuleHost does the host's part.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.exception.CodedException

/** What the host hands a module: the app's Context, or null once it is gone. */
class AppContext(val reactContext: Context?)

/** The JS promise of an AsyncFunction whose lambda settles it itself. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}
