/*
 * Wraps one Android SQLite connection that runs SQL with positional parameters and returns the
 * results as plain maps. The companion's open checks the name, creates an SQLite folder under the
 * given directory and opens the file in write-ahead-log mode with foreign keys on. It rejects the
 * connection unless busy_timeout and synchronous read back as set. execute sends row-producing
 * statements through a cursor and all other statements through a compiled statement, normalizing
 * each parameter first. begin must come before commit or rollback, and close ends the connection.
 */
package com.solnonix.filevault

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import kotlin.math.abs

internal class JournalDatabase private constructor(
    private val database: SQLiteDatabase
) {
    val path: String = database.path

    /**
     * The result always holds both keys: rows, which is empty for writes, and rowsAffected, which
     * is 0 for reads.
     */
    fun execute(sql: String, params: List<Any?>): Map<String, Any?> =
        if (returnsRows(sql)) {
            val rows = mutableListOf<Map<String, Any?>>()
            // Each column value goes through value, so an INTEGER 7 arrives in its row map as 7.0.
            query(sql, params).use { cursor ->
                val columns = cursor.columnNames
                while (cursor.moveToNext()) {
                    val row = HashMap<String, Any?>(columns.size)
                    for (i in columns.indices) row[columns[i]] = value(cursor, i)
                    rows.add(row)
                }
            }
            mapOf("rows" to rows, "rowsAffected" to 0)
        } else {
            // Placeholder positions are 1-based, so params[0] binds to the first question mark.
            database.compileStatement(sql).use { statement ->
                params.forEachIndexed { index, raw ->
                    when (val value = normalize(raw)) {
                        null -> statement.bindNull(index + 1)
                        is Long -> statement.bindLong(index + 1, value)
                        is Double -> statement.bindDouble(index + 1, value)
                        else -> statement.bindString(index + 1, value.toString())
                    }
                }
                mapOf("rows" to emptyList<Map<String, Any?>>(), "rowsAffected" to statement.executeUpdateDelete())
            }
        }

    fun begin() {
        database.beginTransactionNonExclusive()
    }

    fun commit() {
        // Marking the transaction successful before ending it is what commits it, while rollback
        // ends it without that mark, so its changes are discarded.
        database.setTransactionSuccessful()
        database.endTransaction()
    }

    fun rollback() {
        database.endTransaction()
    }

    fun close() {
        database.close()
    }

    private fun query(sql: String, params: List<Any?>): Cursor {
        // The factory binds the parameters into the query before wrapping it in a cursor, which is
        // why rawQueryWithFactory is given null selection args.
        val factory = SQLiteDatabase.CursorFactory { _, driver, editTable, query ->
            params.forEachIndexed { index, raw ->
                when (val value = normalize(raw)) {
                    null -> query.bindNull(index + 1)
                    is Long -> query.bindLong(index + 1, value)
                    is Double -> query.bindDouble(index + 1, value)
                    else -> query.bindString(index + 1, value.toString())
                }
            }
            SQLiteCursor(driver, editTable, query)
        }
        return database.rawQueryWithFactory(factory, sql, null, "")
    }

    // Integers are reported as doubles; blobs and unknown types become null.
    private fun value(cursor: Cursor, index: Int): Any? =
        when (cursor.getType(index)) {
            Cursor.FIELD_TYPE_NULL -> null
            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index).toDouble()
            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
            Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
            else -> null
        }

    companion object {
        /**
         * The match is anchored at the start after optional whitespace, so a statement whose
         * keyword appears later is treated as a write unless it contains RETURNING with a space on
         * each side.
         */
        private val ROW_STATEMENT = Regex("^\\s*(SELECT|PRAGMA|WITH|VALUES|EXPLAIN)\\b", RegexOption.IGNORE_CASE)

        fun returnsRows(sql: String): Boolean =
            ROW_STATEMENT.containsMatchIn(sql) || sql.contains(" RETURNING ", ignoreCase = true)

        // Whole doubles within the exactly representable integer range (2^53) are bound as longs.
        fun normalize(value: Any?): Any? =
            when (value) {
                // For example, true becomes 1L, 3.0 becomes 3L and 2.5 stays 2.5, while 2^53
                // itself stays a double because the bound is strict, and any non-numeric object is
                // bound as its toString text.
                null -> null
                is Boolean -> if (value) 1L else 0L
                is Int -> value.toLong()
                is Long -> value
                is Double -> if (value % 1.0 == 0.0 && abs(value) < 9_007_199_254_740_992.0) value.toLong() else value
                is Float -> value.toDouble()
                is Number -> value.toDouble()
                else -> value.toString()
            }

        fun open(filesDir: File, name: String): JournalDatabase {
            // Only letters, digits, dot, underscore and hyphen pass, so the name cannot hold a
            // path separator.
            if (!Regex("^[A-Za-z0-9._-]+$").matches(name)) throw IllegalArgumentException("bad journal name")
            val directory = File(filesDir, "SQLite").apply { mkdirs() }
            val database = SQLiteDatabase.openDatabase(
                File(directory, name).absolutePath,
                null,
                SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING
            )
            database.setForeignKeyConstraintsEnabled(true)
            listOf("PRAGMA busy_timeout = 5000", "PRAGMA synchronous = FULL").forEach { pragma ->
                database.rawQuery(pragma, null).use { it.moveToFirst() }
            }
            val timeout = database.rawQuery("PRAGMA busy_timeout", null).use { if (it.moveToFirst()) it.getLong(0) else null }
            // synchronous is read only if the timeout matched; otherwise it stays null and the
            // check below fails anyway.
            val synchronous = if (timeout == 5_000L) {
                database.rawQuery("PRAGMA synchronous", null).use { if (it.moveToFirst()) it.getLong(0) else null }
            } else {
                null
            }
            // The value 2 is SQLite's FULL level; on a mismatch the connection is closed before
            // throwing, so it is not left open.
            if (timeout != 5_000L || synchronous != 2L) {
                database.close()
                throw IllegalStateException("journal connection settings did not apply")
            }
            return JournalDatabase(database)
        }
    }
}
