/*
 * Appends one event row to an existing journal database, opening a fresh connection for each call
 * and closing it in every case. Each connection sets busy_timeout, foreign_keys and synchronous,
 * then reads them back before the insert. Any failure while opening, configuring or inserting
 * surfaces as a FileVaultException labelled with its phase.
 */
package com.solnonix.filevault

import android.database.sqlite.SQLiteDatabase

internal class NativeEventJournal(private val databasePath: String) {
    @Throws(FileVaultException::class)
    fun append(row: NativeEventRow) {
        val database = try {
            // There is no CREATE_IF_NECESSARY flag, so the file must already exist or opening
            // fails.
            SQLiteDatabase.openDatabase(
                databasePath,
                null,
                SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING
            )
        } catch (t: Throwable) {
            throw databaseFailure("open", t)
        }
        try {
            applyPragma(database, "PRAGMA busy_timeout = 5000")
            applyPragma(database, "PRAGMA foreign_keys = ON")
            applyPragma(database, "PRAGMA synchronous = FULL")
            verifyPragmas(database)
            database.execSQL(
                INSERT_SQL,
                arrayOf<Any?>(
                    row.eventId,
                    row.module,
                    row.type,
                    row.sessionId,
                    row.assetId,
                    row.occurredMonotonicNs,
                    row.payloadJson,
                    row.createdAtEpochMs
                )
            )
        } catch (t: Throwable) {
            // verifyPragmas already throws a FileVaultException, which databaseFailure passes
            // through unchanged instead of rewrapping it as an insert failure.
            throw databaseFailure("insert", t)
        } finally {
            database.close()
        }
    }

    private fun applyPragma(database: SQLiteDatabase, statement: String) {
        database.rawQuery(statement, null).use { it.moveToFirst() }
    }

    @Throws(FileVaultException::class)
    private fun verifyPragmas(database: SQLiteDatabase) {
        // Checks stop at the first mismatch, and a null read also counts as a mismatch.
        val foreignKeys = queryPragmaLong(database, "PRAGMA foreign_keys")
        if (foreignKeys == 1L) {
            val synchronous = queryPragmaLong(database, "PRAGMA synchronous")
            if (synchronous == 2L) {
                val busyTimeout = queryPragmaLong(database, "PRAGMA busy_timeout")
                if (busyTimeout == 5000L) {
                    return
                }
            }
        }
        throw databaseFailure("pragma verification", IllegalStateException("mismatch"))
    }

    private fun queryPragmaLong(database: SQLiteDatabase, statement: String): Long? {
        return database.rawQuery(statement, null).use { cursor ->
            if (cursor.moveToFirst() && cursor.columnCount > 0) cursor.getLong(0) else null
        }
    }

    /**
     * Other throwables become DATABASE_FAILURE for JOURNAL_APPEND, with a message shaped like
     * "insert: ClassName: original message".
     */
    private fun databaseFailure(phase: String, throwable: Throwable): FileVaultException =
        if (throwable is FileVaultException) {
            throwable
        } else {
            FileVaultException(
                FileVaultErrorCode.DATABASE_FAILURE,
                FileVaultOperation.JOURNAL_APPEND,
                "$phase: ${throwable.javaClass.simpleName}: ${throwable.message}"
            )
        }

    private companion object {
        /**
         * OR IGNORE skips a row that breaks a uniqueness constraint without raising an error; the
         * values bind positionally in NativeEventRow's field order.
         */
        const val INSERT_SQL = """
      INSERT OR IGNORE INTO native_event
        (event_id, module, type, session_id, asset_id, occurred_monotonic_ns, payload_json, created_at_epoch_ms)
      VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """
    }
}
