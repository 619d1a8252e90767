/*
 * Records upload dispatches and outcomes in the journal and then relays the same event live to JS.
 * Dispatch, upload success and failure each build a payload map and an event id, then write the
 * journal row and the event inside one `journal.inTransaction` block; the relay emit runs only
 * after that block returns. Success and failure share `journalOutcome`, which appends and emits
 * only when `recordTerminal` returns true. `emitErrorOnly` skips the journal and builds its
 * envelope with a random id.
 */
package com.solnonix.backgrounduploader

import java.util.UUID

/**
 * Journal-then-emit helpers: deterministic event ids, terminal-state derivation, and the
 * post-commit relay emit (the journal transaction commits before the live event is emitted).
 */
object UploadJournaling {

    /** A whole-file single PUT has no `part_number`; it uses `UploaderConstants.SINGLE_PUT_PART_NUMBER`. */
    fun isSinglePut(partNumber: Int): Boolean = partNumber == UploaderConstants.SINGLE_PUT_PART_NUMBER

    /**
     * The payload `part_number`: omitted for a single-put (0 is not surfaced to JS), otherwise the
     * real part number.
     */
    fun jsPartNumber(partNumber: Int): Int? = if (isSinglePut(partNumber)) null else partNumber

    /** Journal then emit a dispatch — `PART_DISPATCHED` for multipart, `SINGLE_PUT_DISPATCHED` for a whole-file put. */
    fun journalDispatch(
        journal: UploadJournal,
        identity: AttemptIdentity,
        attemptId: String,
        partNumber: Int,
        nativeTaskId: String,
        policy: UploadNetworkPolicyOption,
        byteLength: Long,
        nowMs: Long,
    ) {
        // The single-put check picks the event type and decides whether `part_number` goes into
        // the payload, so part 0 never reaches JS.
        val singlePut = isSinglePut(partNumber)
        val eventType = if (singlePut) UploadEventType.SINGLE_PUT_DISPATCHED else UploadEventType.PART_DISPATCHED
        val payload = buildMap<String, Any?> {
            put("attempt_id", attemptId)
            put("native_task_id", nativeTaskId)
            put("policy", policy.value)
            put("byte_length", byteLength)
            if (!singlePut) put("part_number", partNumber) // omitted (not 0) for a single-put
        }
        // The id is built from the type, attempt, part and native task id, so a second journaling
        // of the same task's dispatch reproduces the same id, while a new native task gets a new
        // one.
        val eventId = DeterministicUuid.eventId(eventType, attemptId, partNumber, nativeTaskId)
        // The timestamp is read once, so the journal row and the live envelope carry the same
        // value.
        val occurredMonotonicNs = MonotonicClock.nowNanosString()
        // Marking the part dispatched and appending its event share one transaction, so neither is
        // written without the other.
        journal.inTransaction {
            journal.markDispatched(attemptId, partNumber, nativeTaskId, nowMs)
            journal.appendEvent(
                eventId,
                eventType,
                identity.sessionId,
                identity.assetId,
                occurredMonotonicNs,
                payloadToJson(payload),
                nowMs,
            )
        }
        // If `inTransaction` throws, this line is never reached, so no live event goes out for a
        // dispatch that failed to journal.
        UploadEventRelay.emit(envelope(eventId, eventType, identity, occurredMonotonicNs, payload))
    }

    /** Journal then emit a successful part/single-put upload. */
    fun journalUploaded(
        journal: UploadJournal,
        identity: AttemptIdentity,
        attemptId: String,
        partNumber: Int,
        httpStatus: Int,
        etag: String?,
        byteLength: Long,
        runToken: String,
        expectedNativeTaskId: String?,
    ) {
        val singlePut = isSinglePut(partNumber)
        val eventType = if (singlePut) UploadEventType.SINGLE_PUT_UPLOADED else UploadEventType.PART_UPLOADED
        val payload = buildMap<String, Any?> {
            put("attempt_id", attemptId)
            put("http_status", httpStatus)
            put("etag", etag)
            put("byte_length", byteLength)
            // A successful upload always reports `retryable` as false.
            put("retryable", false)
            if (!singlePut) put("part_number", partNumber) // omitted (not 0) for a single-put
        }
        // Success always asks for `PartState.UPLOADED`; whether it is applied is decided in
        // `journalOutcome`.
        journalOutcome(
            journal, identity, attemptId, partNumber, PartState.UPLOADED, eventType,
            httpStatus, etag, payload, runToken, expectedNativeTaskId,
        )
    }

    /** Journal then emit a failure (`{part_number, http_status, etag, retryable, reason}`). */
    fun journalFailed(
        journal: UploadJournal,
        identity: AttemptIdentity,
        attemptId: String,
        partNumber: Int,
        httpStatus: Int?,
        etag: String?,
        retryable: Boolean,
        reason: UploadFailureReason,
        runToken: String,
        expectedNativeTaskId: String?,
    ) {
        val singlePut = isSinglePut(partNumber)
        val eventType = if (singlePut) UploadEventType.SINGLE_PUT_FAILED else UploadEventType.PART_FAILED
        val payload = buildMap<String, Any?> {
            put("attempt_id", attemptId)
            put("http_status", httpStatus)
            put("etag", etag)
            put("retryable", retryable)
            put("reason", reason.reason)
            if (!singlePut) put("part_number", partNumber) // omitted (not 0) for a single-put
        }
        // An expired or authorization-rejected outcome is recorded as retryable regardless of `retryable`.
        val expiredOrRejected = reason == UploadFailureReason.EXPIRED ||
            reason == UploadFailureReason.AUTHORIZATION_REJECTED
        // Example: `retryable=false` with `EXPIRED` gives `FAILED_RETRYABLE`. `retryable=false`
        // with any other reason gives `FAILED_TERMINAL`. `retryable=true` always gives
        // `FAILED_RETRYABLE`. The payload still carries the caller's original `retryable` flag.
        val state = if (!retryable && !expiredOrRejected) PartState.FAILED_TERMINAL else PartState.FAILED_RETRYABLE
        journalOutcome(
            journal, identity, attemptId, partNumber, state, eventType,
            httpStatus, etag, payload, runToken, expectedNativeTaskId,
        )
    }

    /**
     * Shared tail of success and failure: writes the terminal part state and its event atomically,
     * then emits only if the journal accepted the state.
     */
    private fun journalOutcome(
        journal: UploadJournal,
        identity: AttemptIdentity,
        attemptId: String,
        partNumber: Int,
        state: PartState,
        eventType: UploadEventType,
        httpStatus: Int?,
        etag: String?,
        payload: Map<String, Any?>,
        runToken: String,
        expectedNativeTaskId: String?,
    ) {
        // Outcome ids are keyed on `runToken` rather than the native task id, so a repeated
        // outcome within one run yields the same id.
        val eventId = DeterministicUuid.eventId(eventType, attemptId, partNumber, runToken)
        val occurredMonotonicNs = MonotonicClock.nowNanosString()
        // Unlike dispatch, which takes `nowMs` from the caller, outcomes read the wall clock here.
        val nowEpochMs = MonotonicClock.nowEpochMs()
        val applied = journal.inTransaction {
            // `expectedNativeTaskId` is passed through to the journal, and the Boolean result
            // decides everything that follows.
            val appliedTx = journal.recordTerminal(
                attemptId,
                partNumber,
                state,
                httpStatus,
                etag,
                nowEpochMs,
                expectedNativeTaskId,
            )
            // When `recordTerminal` returns false, no event row is added, so the journal keeps no
            // trace of the rejected outcome.
            if (appliedTx) {
                journal.appendEvent(
                    eventId,
                    eventType,
                    identity.sessionId,
                    identity.assetId,
                    occurredMonotonicNs,
                    payloadToJson(payload),
                    nowEpochMs,
                )
            }
            appliedTx
        }
        // The emit uses the transaction's result, so JS hears only outcomes that were journaled.
        if (applied) UploadEventRelay.emit(envelope(eventId, eventType, identity, occurredMonotonicNs, payload))
    }

    /** Emit an `error` envelope: no journal row; best-effort JS notification only. */
    fun emitErrorOnly(code: UploaderErrorCode, reason: UploadFailureReason, attemptId: String?, partNumber: Int?) {
        // `part_number` is passed through as given, without `jsPartNumber`, so a caller passing 0
        // would surface it.
        val payload = mapOf<String, Any?>(
            "code" to code.code,
            "reason" to reason.reason,
            "attempt_id" to attemptId,
            "part_number" to partNumber,
        )
        // Each call gets a fresh random id, an empty `session_id` and a null `asset_id`, because
        // there is no attempt identity here.
        UploadEventRelay.emit(
            mapOf(
                "event_id" to UUID.randomUUID().toString(),
                "module" to UploaderConstants.MODULE_NAME,
                "type" to UploadEventType.ERROR.type,
                "session_id" to "",
                "asset_id" to null,
                "occurred_monotonic_ns" to MonotonicClock.nowNanosString(),
                "payload" to payload,
            ),
        )
    }

    /**
     * This is the common envelope for journaled events. The event id and timestamp are the same
     * ones stored in the journal row.
     */
    private fun envelope(
        eventId: String,
        eventType: UploadEventType,
        identity: AttemptIdentity,
        occurredMonotonicNs: String,
        payload: Map<String, Any?>,
    ): Map<String, Any?> = mapOf(
        "event_id" to eventId,
        "module" to UploaderConstants.MODULE_NAME,
        "type" to eventType.type,
        "session_id" to identity.sessionId,
        "asset_id" to identity.assetId,
        "occurred_monotonic_ns" to occurredMonotonicNs,
        "payload" to payload,
    )
}
