/*
 * Pairs each failure category with a fixed string that callers read through the `reason` property.
 */
package com.solnonix.backgrounduploader

/**
 * `reason` strings carried by `{type: "error"}` envelopes.
 */
enum class UploadFailureReason(val reason: String) {
    /**
     * Every string here is its constant's name in lowercase, so the strings stay as distinct as
     * the names.
     */
    EXPIRED("expired"),
    AUTHORIZATION_REJECTED("authorization_rejected"),
    PRECONDITION_FAILED("precondition_failed"),
    HTTP_STATUS("http_status"),
    NETWORK("network"),
    FILE_MISSING("file_missing"),
    FILE_TRUNCATED("file_truncated"),
    STAGING_WINDOW_FULL("staging_window_full"),
    STORAGE_FULL("storage_full"),
    IO_FAILURE("io_failure"),
    DATABASE_FAILURE("database_failure"),
    CANCELLED("cancelled"),
    INTERNAL("internal"),
}
