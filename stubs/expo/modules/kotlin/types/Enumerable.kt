// Stand-in for the Expo host (expo-modules-core): an enum that JS passes as its `value` string.
package expo.modules.kotlin.types

interface Enumerable
