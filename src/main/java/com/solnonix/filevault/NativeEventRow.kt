/*
 * Holds one event's column values in the order NativeEventJournal binds them for insertion.
 */
package com.solnonix.filevault

internal data class NativeEventRow(
    val eventId: String,
    val module: String,
    val type: String,
    val sessionId: String,
    val assetId: String?,
    val occurredMonotonicNs: String,
    val payloadJson: String,
    val createdAtEpochMs: Long
)
