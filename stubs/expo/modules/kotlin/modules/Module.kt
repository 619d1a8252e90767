// Stand-in for the Expo host (expo-modules-core): the module base class and the definition
// builder that a module's definition() runs. ModuleHost reads what the builder collects.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  internal var eventSink: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  /** Hands the event to the host, which delivers it to JS. */
  fun sendEvent(name: String, body: Map<String, Any?>?) = eventSink(name, body)

  abstract fun definition(): ModuleDefinitionData
}

/**
 * One exported function: its parameter types (a trailing Promise left out), whether it runs off
 * the calling thread, and whether its lambda settles a Promise itself.
 */
class FunctionDefinition(
  val parameterTypes: List<Class<*>>,
  val async: Boolean,
  val takesPromise: Boolean,
  val body: (List<Any?>) -> Any?,
)

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionDefinition>,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, FunctionDefinition>()
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  /** The events that the module sends; the host hands on whatever it sends. */
  fun Events(vararg names: String) = Unit

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  // The forms without parameters are not generic, so a lambda with no parameters picks them.
  fun Function(name: String, body: () -> Any?) = register(name, false, emptyList()) { body() }

  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    register(name, false, listOf(P0::class.java)) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    register(name, false, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

  fun AsyncFunction(name: String, body: () -> Any?) = register(name, true, emptyList()) { body() }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    register(name, true, listOf(P0::class.java)) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    register(name, true, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

  @PublishedApi
  internal fun register(name: String, async: Boolean, types: List<Class<*>>, body: (List<Any?>) -> Any?) {
    val takesPromise = types.lastOrNull() == Promise::class.java
    functions[name] = FunctionDefinition(if (takesPromise) types.dropLast(1) else types, async, takesPromise, body)
  }

  fun build() = ModuleDefinitionData(name, functions.toMap(), onCreate, onDestroy)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
