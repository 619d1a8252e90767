// Stand-in for the Expo host: the host's side. It creates a module with the app's Context, runs
// OnCreate and OnDestroy, calls a function by name with JS-like values and hands every event that
// the module sends to a listener, as the Expo runtime does for the app's JS.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.Enumerable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import org.json.JSONObject

class ModuleHost(
  context: Context,
  module: Module,
  onEvent: (event: String, body: Map<String, Any?>?) -> Unit,
) {
  private val definition: ModuleDefinitionData

  /** AsyncFunctions run here, off the calling thread, one at a time, like the host's module queue. */
  private val queue = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "expo-host").apply { isDaemon = true } }

  init {
    module.appContext = AppContext(context)
    module.eventSink = onEvent
    definition = module.definition()
    definition.onCreate()
  }

  val name: String get() = definition.name

  /**
   * Calls [function] with JS-like [args]: a JSONObject or Map fills a Record's @Field properties,
   * a string fills an Enumerable enum by its value, numbers fill Int and Long. The future
   * settles like the JS promise: with the return value, or with the CodedException whose code is
   * the rejection's.
   */
  fun call(function: String, args: List<Any?> = emptyList()): CompletableFuture<Any?> {
    val result = CompletableFuture<Any?>()
    val target = definition.functions[function]
      ?: return result.apply { completeExceptionally(CodedException("function_not_found", "$name.$function", null)) }
    val run = Runnable {
      try {
        val values = target.parameterTypes.mapIndexed { index, type -> convert(args.getOrNull(index), type) }
        if (target.takesPromise) {
          target.body(values + settling(result))
        } else {
          result.complete(target.body(values).takeUnless { it == Unit })
        }
      } catch (error: Throwable) {
        result.completeExceptionally(
          error as? CodedException ?: CodedException("unexpected", "${error.javaClass.simpleName}: ${error.message}", error),
        )
      }
    }
    if (target.async) queue.execute(run) else run.run()
    return result
  }

  fun destroy() {
    definition.onDestroy()
    queue.shutdown()
  }

  private fun settling(result: CompletableFuture<Any?>) = object : Promise {
    override fun resolve(value: Any?) {
      result.complete(value)
    }

    override fun reject(exception: CodedException) {
      result.completeExceptionally(exception)
    }
  }

  private fun convert(value: Any?, type: Class<*>): Any? {
    if (value == null || value == JSONObject.NULL) throw invalid("missing ${type.simpleName}")
    return when {
      Record::class.java.isAssignableFrom(type) -> record(value, type)
      Enumerable::class.java.isAssignableFrom(type) && type.isEnum ->
        type.enumConstants.firstOrNull { type.getMethod("getValue").invoke(it) == value }
          ?: throw invalid("$value is no ${type.simpleName}")
      type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> number(value).toInt()
      type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> number(value).toLong()
      else -> value.takeIf { type.isInstance(it) }
    } ?: throw invalid("$value is no ${type.simpleName}")
  }

  private fun record(value: Any?, type: Class<*>): Any {
    val fields: Map<*, *> = when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { value.get(it) }
      is Map<*, *> -> value
      else -> throw invalid("$value is no object")
    }
    val record = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    for (field in type.declaredFields) {
      val given = fields[field.name]
      if (field.isAnnotationPresent(Field::class.java) && given != null && given != JSONObject.NULL) {
        field.isAccessible = true
        field.set(record, convert(given, field.type))
      }
    }
    return record
  }

  private fun number(value: Any): Number = value as? Number ?: throw invalid("$value is no number")

  private fun invalid(message: String) = CodedException("invalid_argument", message, null)
}
