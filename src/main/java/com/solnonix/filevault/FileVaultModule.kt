package com.solnonix.filevault

import android.content.Context
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONArray
import org.json.JSONObject

private const val MODULE_NAME = "file-vault"
private const val EVENT_FILE_SEALED = "file_sealed"
private const val EVENT_ERROR = "error"
/**
 * Matches the session FileSealer.identity returns for unrecognized filenames.
 */
private const val UNKNOWN_SESSION_ID = "unknown"
private const val TAG = "FileVault"

/**
 * Expo module definition for FileVault on Android.
 *
 * Journal and configuration calls run inline; the seal, hash, write, stat and
 * delete calls run on a dedicated single-thread executor. Every failure that
 * reaches the module boundary is turned into a [FileVaultException] with a
 * stable [FileVaultErrorCode], its diagnostic is logged via android.util.Log,
 * and an `error` event is emitted.
 */
class FileVaultModule : Module() {
  /** Event journal; attached by `configure`. */
  @Volatile
  private var journal: NativeEventJournal? = null

  /** Journal database opened by `journalOpen` and closed by `journalClose`. */
  @Volatile
  private var journalDatabase: JournalDatabase? = null

  /**
   * Dedicated single-thread executor for the promise-based native calls.
   * Shut down in `OnDestroy`.
   */
  private val sealExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "solnonix-file-vault")
  }

  /**
   * The opened native journal database.
   *
   * Throws when `journalOpen` has not run yet instead of silently doing nothing.
   */
  private fun requireJournal(): JournalDatabase =
    journalDatabase ?: throw IllegalStateException("journal is not open; call journalOpen first")

  override fun definition() = ModuleDefinition {
    Name("FileVault")
    Events(EVENT_FILE_SEALED, EVENT_ERROR)

    /** Validates the options and attaches the event journal. */
    Function("configure") { options: ConfigureOptions ->
      guarded(FileVaultOperation.CONFIGURE, null) {
        // Surfaced to JS as the INVALID_STATE wire code; the error event carries no filename, so
        // its session id is `unknown`.
        if (options.databasePath.isEmpty()) {
          throw FileVaultException(
            FileVaultErrorCode.INVALID_STATE,
            FileVaultOperation.CONFIGURE,
            "empty databasePath",
          )
        }
        if (options.ownerSubject.isEmpty()) {
          throw FileVaultException(
            FileVaultErrorCode.INVALID_STATE,
            FileVaultOperation.CONFIGURE,
            "empty ownerSubject",
          )
        }
        // Replaces the journal used by every later append.
        journal = NativeEventJournal(options.databasePath)
      }
    }

    /**
     * Closes any open journal database, opens a new one in `filesDir` and
     * returns its path.
     */
    Function("journalOpen") { key: String ->
      journalDatabase?.close()
      // Throws FileVaultException when there is no React context.
      val database = JournalDatabase.open(currentContext().filesDir, key)
      journalDatabase = database
      database.path
    }

    /**
     * Executes one parameterized statement on the journal database. The
     * bindings arrive as a JSON array; JSON nulls are bound as null.
     */
    Function("journalExecute") { sql: String, bindingsJson: String ->
      val array = JSONArray(bindingsJson)
      val length = array.length()
      val bindings = ArrayList<Any?>(length)
      for (index in 0 until length) {
        val value = array.get(index)
        // JSONObject.NULL is org.json's null sentinel; every other element is bound as org.json
        // parsed it. An empty array binds nothing.
        bindings.add(if (value == JSONObject.NULL) null else value)
      }
      // Journal functions do not go through guarded, so a malformed bindings string or an unopened
      // database throws without an `error` event.
      requireJournal().execute(sql, bindings)
    }

    /** Begins a journal transaction. */
    Function("journalBegin") { requireJournal().begin() }

    /** Commits the active transaction. */
    Function("journalCommit") { requireJournal().commit() }

    /** Rolls the active transaction back. */
    Function("journalRollback") { requireJournal().rollback() }

    /** Closes the journal database. */
    Function("journalClose") {
      // Closing before clearing; with no open database both steps do nothing, so repeated calls
      // are harmless.
      journalDatabase?.close()
      journalDatabase = null
    }

    /** The capture directory under `filesDir`, keyed as `applicationSupport`. */
    Function("getDirectories") {
      guarded<Map<String, String>>(FileVaultOperation.GET_DIRECTORIES, null) {
        // Fails with GET_DIRECTORIES when the React context is gone.
        val directory = FileSealer.captureDirectory(currentContext().filesDir)
        mapOf("applicationSupport" to directory.absolutePath)
      }
    }

    /**
     * Seals the file at `path`, records a `file_sealed` event and resolves
     * with its byte length and SHA-256.
     */
    AsyncFunction("sealFile") { options: PathOptions, promise: Promise ->
      submit(promise, FileVaultOperation.SEAL_FILE, options.path) {
        val sealed = FileSealer.seal(
          temporaryPath = options.path,
          operation = FileVaultOperation.SEAL_FILE,
          allowOverwrite = false,
        )
        recordSeal(sealed)
        hashResult(sealed.byteLength, sealed.sha256Hex)
      }
    }

    /** Recomputes SHA-256 over raw sealed bytes without mutating the file. */
    AsyncFunction("hashFile") { options: PathOptions, promise: Promise ->
      submit(promise, FileVaultOperation.HASH_FILE, options.path) {
        // Only hashes; no `file_sealed` event and no journal row.
        val (byteLength, sha256Hex) = FileSealer.hash(options.path, FileVaultOperation.HASH_FILE)
        hashResult(byteLength, sha256Hex)
      }
    }

    /**
     * Writes [WriteSealedBytesOptions.base64] to the destination, seals it,
     * records a `file_sealed` event and resolves with its byte length and
     * SHA-256.
     */
    AsyncFunction("writeSealedBytes") { options: WriteSealedBytesOptions, promise: Promise ->
      submit(promise, FileVaultOperation.WRITE_SEALED_BYTES, options.path) {
        FileSealer.write(options.base64, options.path)
        // Differs from sealFile only in allowing an existing sealed file to be replaced.
        val sealed = FileSealer.seal(
          temporaryPath = options.path,
          operation = FileVaultOperation.WRITE_SEALED_BYTES,
          allowOverwrite = true,
        )
        recordSeal(sealed)
        hashResult(sealed.byteLength, sealed.sha256Hex)
      }
    }

    /** Resolves with whether the file exists and its byte length. */
    AsyncFunction("statFile") { options: PathOptions, promise: Promise ->
      submit(promise, FileVaultOperation.STAT_FILE, options.path) {
        val (exists, byteLength) = FileSealer.stat(options.path)
        mapOf(
          "exists" to exists,
          "byte_length" to byteLength,
        )
      }
    }

    /** Deletes the file at `path` and resolves with null. */
    AsyncFunction("deleteFile") { options: PathOptions, promise: Promise ->
      submit(promise, FileVaultOperation.DELETE_FILE, options.path) {
        FileSealer.delete(options.path)
        // The promise resolves with null once the delete returns.
        null
      }
    }

    OnDestroy {
      // Already queued tasks still run; later submissions take the RejectedExecutionException path
      // in submit.
      sealExecutor.shutdown()
      journalDatabase?.close()
      journalDatabase = null
    }
  }

  // region Event emission

  /**
   * Builds the `file_sealed` event, appends it to the native journal and
   * emits it to JS. A failed append is reported through the `error` event;
   * the `file_sealed` event is emitted either way.
   */
  internal fun recordSeal(sealed: SealedFile) {
    val ids = FileSealer.identity(sealed.filename)
    val envelope = NativeEventEnvelope(
      type = EVENT_FILE_SEALED,
      sessionId = ids.sessionId,
      assetId = ids.assetId,
      payload = mapOf(
        "filename" to sealed.filename,
        "byte_length" to sealed.byteLength,
        "sha256_hex" to sealed.sha256Hex,
      ),
    )

    // The journal row is written before JS sees the event; a failed append is reported but still
    // lets the event and the promise resolve.
    appendToJournal(envelope, sealed.filename)
    sendEvent(EVENT_FILE_SEALED, envelope.toMap())
  }

  /**
   * Inserts the envelope into the event journal. Failures, including a
   * missing journal, are reported through the `error` event channel.
   */
  private fun appendToJournal(envelope: NativeEventEnvelope, filename: String?) {
    // Reads the volatile once so a concurrent configure cannot swap it between the null check and
    // the append.
    val database = journal
    if (database == null) {
      val noJournal = FileVaultException(
        FileVaultErrorCode.INVALID_STATE,
        FileVaultOperation.JOURNAL_APPEND,
        "configure() was not called",
      )
      // A missing journal is reported, not thrown, so sealing still succeeds without configure.
      report(noJournal, filename)
      return
    }

    try {
      database.append(
        NativeEventRow(
          eventId = envelope.eventId,
          module = MODULE_NAME,
          type = envelope.type,
          sessionId = envelope.sessionId,
          assetId = envelope.assetId,
          occurredMonotonicNs = envelope.occurredMonotonicNs,
          payloadJson = toJson(envelope.payload),
          createdAtEpochMs = envelope.createdAtEpochMs,
        ),
      )
    } catch (error: Throwable) {
      // Catches Throwable so no journal failure can reject the seal that triggered it.
      report(asVaultException(error, FileVaultOperation.JOURNAL_APPEND), filename)
    }
  }

  /**
   * Runs [body] on the seal executor and settles [promise] with its result or a
   * mapped error. A rejected executor submission still rejects the promise.
   */
  private fun submit(
    promise: Promise,
    operation: FileVaultOperation,
    path: String,
    body: () -> Any?,
  ) {
    try {
      // The single thread runs bodies one at a time in submission order, so two calls on the same
      // path never overlap.
      sealExecutor.execute {
        try {
          promise.resolve(body())
        } catch (error: Throwable) {
          promise.reject(handle(error, operation, path))
        }
      }
    } catch (error: RejectedExecutionException) {
      // After OnDestroy has shut the executor down, the promise is rejected here rather than left
      // unsettled.
      promise.reject(
        handle(
          FileVaultException(
            FileVaultErrorCode.INVALID_STATE,
            operation,
            "seal executor is shut down",
          ),
          operation,
          path,
        ),
      )
    }
  }

  /**
   * Runs [body] on the calling thread, mapping any failure to a
   * [CodedException] through [handle]. Used by the synchronous functions.
   */
  private fun <R> guarded(
    operation: FileVaultOperation,
    path: String?,
    body: () -> R,
  ): R {
    return try {
      body()
    } catch (error: Throwable) {
      throw handle(error, operation, path)
    }
  }

  /**
   * Maps [error] to a [FileVaultException], reports it, and returns a
   * [CodedException] carrying only the stable wire code for the JS rejection.
   */
  private fun handle(error: Throwable, operation: FileVaultOperation, path: String?): CodedException {
    // An error that is already a FileVaultException passes through unchanged, so the reported
    // operation may differ from [operation], e.g. GET_DIRECTORIES from currentContext.
    val vaultError = asVaultException(error, operation)
    // Only the filename is reported, with a trailing ".tmp" removed first: "/a/b/clip.m4a.tmp"
    // becomes "clip.m4a".
    report(vaultError, path?.let(::sealedFilename))
    // Both code and message are the wire code and the cause is dropped, so the JS rejection never
    // carries the diagnostic or path; those reach only logcat.
    return CodedException(vaultError.errorCode.wireValue, vaultError.errorCode.wireValue, cause = null)
  }

  /**
   * Logs the diagnostic and emits the `error` event. The payload carries the
   * code, the operation and the filename; session and asset ids are resolved
   * from the filename when one is given, otherwise the session id is
   * `unknown` and the asset id is null.
   */
  private fun report(error: FileVaultException, filename: String?) {
    // The diagnostic goes only to logcat; the event below carries the code, operation and
    // filename.
    Log.e(TAG, "${error.operation.wireValue} failed (${error.errorCode.wireValue}): ${error.diagnostic}")
    // Session and asset ids are looked up only when a filename is known.
    val ids = filename?.let(FileSealer::identity)
    val envelope = NativeEventEnvelope(
      type = EVENT_ERROR,
      sessionId = ids?.sessionId ?: UNKNOWN_SESSION_ID,
      assetId = ids?.assetId,
      payload = mapOf(
        "code" to error.errorCode.wireValue,
        "operation" to error.operation.wireValue,
        "filename" to filename,
      ),
    )
    sendEvent(EVENT_ERROR, envelope.toMap())
  }

  /** Coerces any thrown value into a [FileVaultException]; unknown errors become INTERNAL. */
  private fun asVaultException(error: Throwable, operation: FileVaultOperation): FileVaultException =
    (error as? FileVaultException)
      ?: FileVaultException(
        errorCode = FileVaultErrorCode.INTERNAL,
        operation = operation,
        diagnostic = "${error::class.java.simpleName}: ${error.message}",
      )

  // endregion

  // region Native capture ledger helpers

  /** The React context, for `filesDir`. */
  private fun currentContext(): Context = appContext.reactContext
    ?: throw FileVaultException(
      errorCode = FileVaultErrorCode.INVALID_STATE,
      operation = FileVaultOperation.GET_DIRECTORIES,
      diagnostic = "react context unavailable",
    )

  /** Strips the sealed/temporary path back to the filename-only identity key. */
  private fun sealedFilename(path: String): String =
    path.removeSuffix(FileSealer.TEMPORARY_SUFFIX).substringAfterLast('/')

  /** The byte_length + sha256_hex shape shared by seal, write, and hash. */
  private fun hashResult(byteLength: Long, sha256Hex: String): Map<String, Any> =
    mapOf(
      "byte_length" to byteLength,
      "sha256_hex" to sha256Hex,
    )

  // endregion

  // region Event envelope + JSON helpers

  /**
   * JS event envelope. Each event carries a random `eventId` and a monotonic
   * `occurredMonotonicNs` timestamp.
   */
  private class NativeEventEnvelope(
    val type: String,
    val sessionId: String,
    val assetId: String?,
    val payload: Map<String, Any?>,
  ) {
    /** Random UUID joining this event to its [NativeEventRow]. */
    val eventId: String = UUID.randomUUID().toString()

    // Kept as a string so values above 2^53 reach JS without the rounding a JS number would apply.
    val occurredMonotonicNs: String = FileSealer.monotonicNanoseconds().toString()

    /** Wall-clock creation time. */
    val createdAtEpochMs: Long = System.currentTimeMillis()

    /** Projects onto the JS event payload; the journal row is built separately. */
    fun toMap(): Map<String, Any?> = mapOf(
      "event_id" to eventId,
      "module" to MODULE_NAME,
      "type" to type,
      "session_id" to sessionId,
      "asset_id" to assetId,
      "occurred_monotonic_ns" to occurredMonotonicNs,
      "payload" to payload,
    )
  }

  /**
   * Serializes an envelope `payload` (a flat [Map]) to the JSON text the
   * journal stores. Nulls are preserved as JSON null.
   */
  private fun toJson(payload: Map<String, Any?>): String {
    val json = JSONObject()
    for ((key, value) in payload) {
      // org.json's put with a null value removes the key, so JSONObject.NULL keeps null entries as
      // explicit JSON nulls.
      json.put(key, value ?: JSONObject.NULL)
    }
    return json.toString()
  }

  // endregion
}
