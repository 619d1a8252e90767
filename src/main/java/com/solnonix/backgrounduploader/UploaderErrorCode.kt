/*
 * Each constant carries the string that `UploaderException` uses as the JS rejection code and as
 * the prefix of its message.
 */
package com.solnonix.backgrounduploader

/** Error codes reported to JS. */
enum class UploaderErrorCode(val code: String) {
    PERMISSION_DENIED("permission_denied"),
    STORAGE_FULL("storage_full"),
    IO_FAILURE("io_failure"),
    DATABASE_FAILURE("database_failure"),
    INVALID_STATE("invalid_state"),
    CANCELLED("cancelled"),
    INTERNAL("internal"),
}
