/*
 * Part lifecycle states, each mapped to its lowercase string form.
 */
package com.solnonix.backgrounduploader

enum class PartState(val state: String) {
  DISPATCHED("dispatched"),
  UPLOADED("uploaded"),
  FAILED_RETRYABLE("failed_retryable"),
  FAILED_TERMINAL("failed_terminal")
}
