// Stand-in for the Expo host (expo-modules-core): a Record's @Field properties are filled from
// the JS object that the caller passes (see ModuleHost).
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
