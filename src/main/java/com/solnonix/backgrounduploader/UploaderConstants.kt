package com.solnonix.backgrounduploader

/** Tunables shared by the bridge and the part worker. */
internal object UploaderConstants {
    /**
     * Stamped into the module field of every emitted envelope.
     */
    const val MODULE_NAME = "background-uploader"

    /** Event name used for events emitted to JS. */
    const val JS_EVENT_NAME = "onUploadEvent"

    const val NOTIFICATION_CHANNEL_ID = "solnonix_upload"

    /** At most two concurrently running uploads. */
    const val MAX_CONCURRENT_UPLOADS = 2

    /** Backoff base, in seconds. */
    const val BACKOFF_SECONDS = 30L

    /** A whole-file single PUT journals its dispatch with this `part_number`
     *  (0 is never a real one-based multipart part number). That value is not surfaced to JS —
     *  see [UploadJournaling.jsPartNumber] / [UploadJournaling.isSinglePut]. */
    const val SINGLE_PUT_PART_NUMBER = 0

    /** Stream buffer size, in bytes. */
    const val STREAM_BUFFER_BYTES = 65536

    // Worker input/output Data keys.
    const val KEY_DATABASE_PATH = "databasePath"
    /**
     * These keys name values in persisted worker Data. Renaming one leaves already-enqueued work
     * unable to read its inputs.
     */
    const val KEY_OWNER_SUBJECT = "ownerSubject"
    const val KEY_ATTEMPT_ID = "attemptId"
    const val KEY_PART_NUMBER = "partNumber"
    // Boolean input flag marking a whole-file single-object PUT.
    const val KEY_SINGLE_PUT = "singlePut"
    const val KEY_URL = "url"
    const val KEY_FILE_PATH = "filePath"
    const val KEY_BYTE_OFFSET = "byteOffset"
    const val KEY_BYTE_LENGTH = "byteLength"
    const val KEY_CONTENT_MD5 = "contentMd5Base64"
    const val KEY_CONTENT_TYPE = "contentType"
    const val KEY_EXPIRES_AT = "expiresAtEpochMs"

    /** Unique-work name for an attempt's part. */
    fun workName(attemptId: String, partNumber: Int) = "part:$attemptId:$partNumber"

    /** WorkManager tags for finding an attempt's parts. */
    const val WORK_TAG_ALL = "solnonix-upload"
    /**
     * For example, attemptTag("a1") gives "attempt:a1", which finds every part of that attempt.
     */
    const val WORK_TAG_ATTEMPT_PREFIX = "attempt:"

    fun attemptTag(attemptId: String) = "$WORK_TAG_ATTEMPT_PREFIX$attemptId"
    const val WORK_TAG_PART_PREFIX = "partnumber:"
    /**
     * For example, partTag(3) gives "partnumber:3". Combined with the attempt tag, it picks out
     * one part.
     */
    fun partTag(partNumber: Int) = "$WORK_TAG_PART_PREFIX$partNumber"
}
