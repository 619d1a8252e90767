package com.solnonix.backgrounduploader

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteFullException
import java.io.Closeable

/**
 * The background uploader's SQLite journal. SQLite failures are mapped to
 * [UploaderException]: a full disk to `STORAGE_FULL`, anything else to
 * `DATABASE_FAILURE`.
 */
class UploadJournal private constructor(private val db: SQLiteDatabase) : Closeable {

    override fun close() {
        db.close()
    }

    /**
     * Starts an immediate (non-exclusive) transaction. If `body` throws,
     * `setTransactionSuccessful` is skipped, so `endTransaction` rolls back and the exception then
     * passes through `mapErrors`.
     */
    fun <T> inTransaction(body: () -> T): T = mapErrors {
        db.beginTransactionNonExclusive()
        try {
            val result = body()
            db.setTransactionSuccessful()
            result
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns null both when no row matches and when the stored state is NULL, so callers cannot
     * tell these two cases apart.
     */
    fun partState(attemptId: String, partNumber: Int): String? = mapErrors {
        db.rawQuery(SQL_PART_STATE, arrayOf(attemptId, partNumber.toString())).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) null else cursor.getString(0)
        }
    }

    /**
     * Resolves the asset and session of `attemptId`, provided the session
     * belongs to `ownerSubject`. Throws `INVALID_STATE` when no such attempt
     * exists or its session ID is missing.
     */
    fun attemptIdentity(attemptId: String, ownerSubject: String): AttemptIdentity = mapErrors {
        // The inner joins and the owner filter return no row when the attempt is missing, its
        // asset or session row is missing, or another subject owns it. All of these end in the
        // same `INVALID_STATE` error.
        db.rawQuery(SQL_ATTEMPT_IDENTITY, arrayOf(attemptId, ownerSubject)).use { cursor ->
            if (!cursor.moveToFirst()) {
                // `mapErrors` rethrows `UploaderException` unchanged, so this `INVALID_STATE` code
                // is not turned into `DATABASE_FAILURE`.
                throw UploaderException(
                    UploaderErrorCode.INVALID_STATE,
                    UploadFailureReason.DATABASE_FAILURE,
                )
            }
            val assetId = if (cursor.isNull(0)) null else cursor.getString(0)
            if (cursor.isNull(1)) {
                throw UploaderException(
                    UploaderErrorCode.INVALID_STATE,
                    UploadFailureReason.DATABASE_FAILURE,
                )
            }
            AttemptIdentity(assetId, cursor.getString(1))
        }
    }

    /**
     * Stores the native task ID for one part and marks it `dispatched`,
     * clearing any earlier HTTP status and ETag. Throws `INVALID_STATE`
     * unless exactly one row was updated.
     */
    fun markDispatched(attemptId: String, partNumber: Int, nativeTaskId: String, nowMs: Long): Unit = mapErrors {
        // Bind indexes follow the placeholder order in `SQL_MARK_DISPATCHED`: task ID, time,
        // attempt, part.
        db.compileStatement(SQL_MARK_DISPATCHED).use { stmt ->
            stmt.bindString(1, nativeTaskId)
            stmt.bindLong(2, nowMs)
            stmt.bindString(3, attemptId)
            stmt.bindLong(4, partNumber.toLong())
            val rows = stmt.executeUpdateDelete()
            // Zero rows means the part does not exist. More than one row means several rows share
            // the same attempt and part number. Both are reported as an invalid state rather than
            // ignored.
            if (rows != 1) {
                throw UploaderException(
                    UploaderErrorCode.INVALID_STATE,
                    UploadFailureReason.DATABASE_FAILURE,
                )
            }
        }
    }

    /**
     * Records one terminal `upload_part` outcome, guarded by the bound
     * `native_task_id` when [expectedNativeTaskId] is non-null. Returns
     * `false` when the guarded update matched no row.
     */
    fun recordTerminal(
        attemptId: String,
        partNumber: Int,
        state: PartState,
        httpStatus: Int?,
        etag: String?,
        nowMs: Long,
        expectedNativeTaskId: String?,
    ): Boolean = mapErrors {
        // The guarded form adds `native_task_id = ?` to the WHERE clause, so a result for a task
        // that no longer owns the part changes nothing.
        val sql = if (expectedNativeTaskId == null) SQL_RECORD_TERMINAL else SQL_RECORD_TERMINAL_GUARDED
        db.compileStatement(sql).use { stmt ->
            stmt.bindString(1, state.state)
            if (httpStatus == null) stmt.bindNull(2) else stmt.bindLong(2, httpStatus.toLong())
            if (etag == null) stmt.bindNull(3) else stmt.bindString(3, etag)
            stmt.bindLong(4, nowMs)
            stmt.bindString(5, attemptId)
            stmt.bindLong(6, partNumber.toLong())
            // Placeholder 7 exists only in the guarded SQL, so it is bound only in that case.
            if (expectedNativeTaskId != null) stmt.bindString(7, expectedNativeTaskId)
            val rows = stmt.executeUpdateDelete()
            // Unguarded updates always report true, even when zero rows matched. Guarded ones need
            // exactly one row: if "t1" is expected but the row holds "t2", rows is 0 and the
            // result is false.
            expectedNativeTaskId == null || rows == 1
        }
    }

    /**
     * Moves every still-`dispatched` part of `attemptId` to `failed_terminal`.
     */
    fun cancelDispatchedParts(attemptId: String, nowMs: Long): Unit = mapErrors {
        // Only rows still in `dispatched` change, and their `http_status` and `etag` keep their
        // values. If no part is dispatched, the call does nothing and does not throw.
        db.compileStatement(SQL_CANCEL_DISPATCHED).use { stmt ->
            stmt.bindLong(1, nowMs)
            stmt.bindString(2, attemptId)
            stmt.executeUpdateDelete()
        }
    }

    /**
     * Appends one event to the `native_event` table; an event whose ID is
     * already present is ignored.
     */
    fun appendEvent(
        eventId: String,
        type: UploadEventType,
        sessionId: String,
        assetId: String?,
        occurredMonotonicNs: String,
        payloadJson: String,
        nowMs: Long,
    ): Unit = mapErrors {
        // `drained_at_epoch_ms` is written as NULL, which leaves the event not yet drained.
        db.compileStatement(SQL_APPEND_EVENT).use { stmt ->
            stmt.bindString(1, eventId)
            stmt.bindString(2, UploaderConstants.MODULE_NAME)
            stmt.bindString(3, type.type)
            stmt.bindString(4, sessionId)
            if (assetId == null) stmt.bindNull(5) else stmt.bindString(5, assetId)
            // The monotonic timestamp is stored as text, not bound as a number.
            stmt.bindString(6, occurredMonotonicNs)
            stmt.bindString(7, payloadJson)
            stmt.bindLong(8, nowMs)
            // The row ID returned by `executeInsert` is discarded, so an ignored duplicate looks
            // the same to the caller as a new insert.
            stmt.executeInsert()
        }
    }

    /**
     * Exceptions that are neither `UploaderException` nor `SQLiteException` propagate unchanged.
     */
    private fun <T> mapErrors(body: () -> T): T = try {
        body()
    } catch (error: UploaderException) {
        throw error
    } catch (_: SQLiteFullException) {
        throw UploaderException(
            UploaderErrorCode.STORAGE_FULL,
            UploadFailureReason.STORAGE_FULL,
        )
    } catch (_: SQLiteException) {
        throw UploaderException(
            UploaderErrorCode.DATABASE_FAILURE,
            UploadFailureReason.DATABASE_FAILURE,
        )
    }

    companion object {
        fun open(path: String): UploadJournal {
            // A null cursor factory uses the default cursors, and WAL mode lets readers proceed
            // while a writer commits.
            val db = try {
                SQLiteDatabase.openDatabase(
                    path,
                    null,
                    SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING,
                )
            } catch (_: SQLiteException) {
                throw UploaderException(
                    UploaderErrorCode.DATABASE_FAILURE,
                    UploadFailureReason.DATABASE_FAILURE,
                )
            }
            // SQLite turns foreign-key enforcement off for each new connection, so it has to be
            // enabled on every open. `synchronous = FULL` syncs the file on each commit, and
            // `busy_timeout` waits up to 5000 ms for a lock before failing.
            try {
                db.execSQL("PRAGMA foreign_keys = ON;")
                db.execSQL("PRAGMA synchronous = FULL;")
                db.rawQuery("PRAGMA busy_timeout = 5000;", null).use { cursor -> cursor.moveToFirst() }
            } catch (_: SQLiteException) {
                // The connection is closed before throwing, because no `UploadJournal` will own
                // it.
                db.close()
                throw UploaderException(
                    UploaderErrorCode.DATABASE_FAILURE,
                    UploadFailureReason.DATABASE_FAILURE,
                )
            }
            return UploadJournal(db)
        }

        private const val SQL_PART_STATE =
            "SELECT state FROM upload_part WHERE attempt_id = ? AND part_number = ?"

        private const val SQL_ATTEMPT_IDENTITY =
            """
      SELECT ua.asset_id, la.session_id
        FROM upload_attempt ua
        JOIN local_asset la ON la.id = ua.asset_id
        JOIN local_session ls ON ls.id = la.session_id
       WHERE ua.id = ? AND ls.owner_subject = ?
    """

        private const val SQL_MARK_DISPATCHED =
            """
      UPDATE upload_part
         SET native_task_id = ?,
             state = 'dispatched',
             http_status = NULL,
             etag = NULL,
             updated_at_epoch_ms = ?
       WHERE attempt_id = ? AND part_number = ?
    """

        private const val SQL_RECORD_TERMINAL =
            """
      UPDATE upload_part
         SET state = ?,
             http_status = ?,
             etag = ?,
             updated_at_epoch_ms = ?
       WHERE attempt_id = ? AND part_number = ?
    """

        private const val SQL_RECORD_TERMINAL_GUARDED =
            """
      UPDATE upload_part
         SET state = ?,
             http_status = ?,
             etag = ?,
             updated_at_epoch_ms = ?
       WHERE attempt_id = ? AND part_number = ? AND native_task_id = ?
    """

        private const val SQL_CANCEL_DISPATCHED =
            """
      UPDATE upload_part
         SET state = 'failed_terminal',
             updated_at_epoch_ms = ?
       WHERE attempt_id = ? AND state = 'dispatched'
    """

        /**
         * Repeated event IDs are skipped only because `event_id` is assumed to be under a unique
         * or primary-key constraint. Without one, duplicates would be inserted.
         */
        private const val SQL_APPEND_EVENT =
            """
      INSERT OR IGNORE INTO native_event
        (event_id, module, type, session_id, asset_id, occurred_monotonic_ns,
         payload_json, created_at_epoch_ms, drained_at_epoch_ms)
      VALUES (?, ?, ?, ?, ?, ?, ?, ?, NULL)
    """
    }
}
