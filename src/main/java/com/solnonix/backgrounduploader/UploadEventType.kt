package com.solnonix.backgrounduploader

/**
 * Values of the `type` field carried by upload events.
 */
enum class UploadEventType(val type: String) {
    /**
     * Envelopes carry the `type` string, not the constant name, so renaming a constant changes
     * nothing.
     */
    PART_DISPATCHED("part_dispatched"),
    PART_UPLOADED("part_uploaded"),
    PART_FAILED("part_failed"),
    SINGLE_PUT_DISPATCHED("single_put_dispatched"),
    SINGLE_PUT_UPLOADED("single_put_uploaded"),
    SINGLE_PUT_FAILED("single_put_failed"),

    /**
     * Upload failure.
     */
    ERROR("error"),
}
