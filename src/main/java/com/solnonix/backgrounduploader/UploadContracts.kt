package com.solnonix.backgrounduploader

import org.json.JSONObject

/**
 * Accepts 1 to 128 characters. isLetterOrDigit also accepts non-ASCII letters and digits, not only
 * A-Z and 0-9.
 */
fun isSafeAttemptId(attemptId: String): Boolean =
    attemptId.isNotEmpty() &&
        attemptId.length <= 128 &&
        attemptId.all { it.isLetterOrDigit() || it == '-' || it == '_' }

/** Serializes a payload map to a JSON object string, mapping null values to JSONObject.NULL. */
fun payloadToJson(payload: Map<String, Any?>): String {
    val json = JSONObject()
    // JSONObject.put with null removes the key, so JSONObject.NULL keeps the key present as a JSON
    // null.
    payload.forEach { (key, value) ->
        json.put(key, value ?: JSONObject.NULL)
    }
    return json.toString()
}

/** Maps an HTTP status to (retryable, failure reason). */
fun classifyHttpStatus(status: Int): Pair<Boolean, UploadFailureReason> = when (status) {
    403 -> false to UploadFailureReason.AUTHORIZATION_REJECTED
    412 -> false to UploadFailureReason.PRECONDITION_FAILED
    // Only 408, 429 and 5xx are retryable. Every other status, including other 4xx and 3xx, is
    // final.
    408, 429, in 500..599 -> true to UploadFailureReason.HTTP_STATUS
    else -> false to UploadFailureReason.HTTP_STATUS
}
