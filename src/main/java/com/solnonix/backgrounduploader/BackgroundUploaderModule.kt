/*
 * Exposes an Expo module through which JS configures the uploader, enqueues file slices as
 * WorkManager jobs, lists those jobs and cancels an attempt. The config field holds the shared
 * state: configure sets it, and enqueuePart, enqueueSinglePut and cancelAttempt each call
 * requireConfig, so configure must succeed first. An enqueue validates its arguments, opens the
 * journal, runs precheck, which journals a failure and stops the call, then dispatch builds the
 * work request, journals its id and enqueues it as unique work per attempt and part.
 * reconcileTasks recovers attempt and part from job tags, and cancelAttempt cancels by attempt tag
 * before updating the journal.
 */
package com.solnonix.backgrounduploader

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Bridge for the background upload engine.
 *
 * The JS layer hands over owner-scoped enqueue instructions (file slice,
 * expected base64 MD5, absolute URL, network policy). This module journals the
 * dispatch BEFORE WorkManager may run, enqueues a per-part unique work item,
 * and relays upload events. Journal state transitions live in
 * [UploadJournaling]. Reconciliation only reports WorkManager state.
 */
class BackgroundUploaderModule : Module() {
  /**
   * Volatile makes the value written by configure visible to later calls on other threads; it
   * stays null until a configure call succeeds.
   */
  @Volatile
  private var config: UploaderConfig? = null

  private data class UploaderConfig(val databasePath: String, val ownerSubject: String)

  /**
   * Resolved on each access and throws ReactContextLost once the React context is gone, so
   * WorkManager lookups fail instead of using a stale context.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private val workManager: WorkManager
    get() = WorkManager.getInstance(context.applicationContext)

  override fun definition() = ModuleDefinition {
    Name("BackgroundUploader")

    Events(UploaderConstants.JS_EVENT_NAME)

    // Each envelope the relay emits is forwarded to JS as the single declared event for as long as
    // the module lives.
    OnCreate {
      UploadEventRelay.attach { envelope -> sendEvent(UploaderConstants.JS_EVENT_NAME, envelope) }
    }

    // Detaching stops the relay from calling sendEvent on a destroyed module.
    OnDestroy {
      UploadEventRelay.detach()
    }

    AsyncFunction("configure") { options: ConfigureOptions ->
      configure(options)
    }

    AsyncFunction("enqueuePart") { options: EnqueuePartOptions ->
      enqueuePart(options)
    }

    AsyncFunction("enqueueSinglePut") { options: EnqueueSinglePutOptions ->
      enqueueSinglePut(options)
    }

    AsyncFunction("reconcileTasks") {
      reconcileTasks()
    }

    AsyncFunction("cancelAttempt") { options: CancelAttemptOptions ->
      cancelAttempt(options)
    }
  }

  private fun configure(options: ConfigureOptions) {
    // Rejected before the journal is touched, so any earlier config stays in effect.
    if (options.databasePath.isEmpty() || options.ownerSubject.isEmpty()) {
      throw UploaderException(UploaderErrorCode.INVALID_STATE, UploadFailureReason.INTERNAL)
    }
    // Touch the journal once so configuration failures surface at the call site.
    UploadJournal.open(options.databasePath).close()
    // Assigned only after the journal opened and closed without throwing, so a bad database path
    // never becomes the active config.
    config = UploaderConfig(options.databasePath, options.ownerSubject)
  }

  private fun requireConfig(): UploaderConfig {
    return config ?: throw UploaderException(UploaderErrorCode.INVALID_STATE, UploadFailureReason.INTERNAL)
  }

  private fun enqueuePart(options: EnqueuePartOptions) {
    val cfg = requireConfig()
    // Part numbers start at 1, and a slice needs a non-negative offset and a positive length;
    // these throw without journaling, because no identity has been resolved yet.
    if (
      !isSafeAttemptId(options.attemptId) ||
      options.partNumber < 1 ||
      options.byteOffset < 0 ||
      options.byteLength <= 0 ||
      options.contentMd5Base64.isEmpty() ||
      options.url.isEmpty()
    ) {
      throw UploaderException(UploaderErrorCode.INVALID_STATE, UploadFailureReason.INTERNAL)
    }
    UploadJournal.open(cfg.databasePath).use { journal ->
      val identity = journal.attemptIdentity(options.attemptId, cfg.ownerSubject)
      if (
        !precheck(
          journal = journal,
          identity = identity,
          attemptId = options.attemptId,
          partNumber = options.partNumber,
          filePath = options.filePath,
          byteOffset = options.byteOffset,
          byteLength = options.byteLength,
          expiresAtEpochMs = options.expiresAtEpochMs,
        )
      ) {
        // Because use is inline, this return leaves enqueuePart while still closing the journal;
        // precheck has already journaled the failure, so the JS call resolves without an error.
        return
      }
      // The request carries the database path and owner subject alongside the slice, so the work
      // item holds every value it was enqueued with.
      val input = Data.Builder()
        .putString(UploaderConstants.KEY_DATABASE_PATH, cfg.databasePath)
        .putString(UploaderConstants.KEY_OWNER_SUBJECT, cfg.ownerSubject)
        .putString(UploaderConstants.KEY_ATTEMPT_ID, options.attemptId)
        .putInt(UploaderConstants.KEY_PART_NUMBER, options.partNumber)
        .putString(UploaderConstants.KEY_FILE_PATH, options.filePath)
        .putLong(UploaderConstants.KEY_BYTE_OFFSET, options.byteOffset)
        .putLong(UploaderConstants.KEY_BYTE_LENGTH, options.byteLength)
        .putString(UploaderConstants.KEY_CONTENT_MD5, options.contentMd5Base64)
        .putLong(UploaderConstants.KEY_EXPIRES_AT, options.expiresAtEpochMs)
        .putString(UploaderConstants.KEY_URL, options.url)
        .putBoolean(UploaderConstants.KEY_SINGLE_PUT, false)
        .build()
      dispatch(journal, identity, options.attemptId, options.partNumber, options.policy, options.byteLength, input)
    }
  }

  private fun enqueueSinglePut(options: EnqueueSinglePutOptions) {
    val cfg = requireConfig()
    if (
      !isSafeAttemptId(options.attemptId) ||
      options.contentMd5Base64.isEmpty() ||
      options.contentType.isEmpty() ||
      options.url.isEmpty()
    ) {
      throw UploaderException(UploaderErrorCode.INVALID_STATE, UploadFailureReason.INTERNAL)
    }
    val file = File(options.filePath)
    // A missing path yields 0, but precheck tests isFile first, so it reports FILE_MISSING; an
    // existing empty file has length 0 and reports FILE_TRUNCATED.
    val byteLength = if (file.isFile) file.length() else 0L
    UploadJournal.open(cfg.databasePath).use { journal ->
      val identity = journal.attemptIdentity(options.attemptId, cfg.ownerSubject)
      if (
        !precheck(
          journal = journal,
          identity = identity,
          attemptId = options.attemptId,
          partNumber = UploaderConstants.SINGLE_PUT_PART_NUMBER,
          filePath = options.filePath,
          byteOffset = 0L,
          byteLength = byteLength,
          expiresAtEpochMs = options.expiresAtEpochMs,
        )
      ) {
        return
      }
      val input = Data.Builder()
        .putString(UploaderConstants.KEY_DATABASE_PATH, cfg.databasePath)
        .putString(UploaderConstants.KEY_OWNER_SUBJECT, cfg.ownerSubject)
        .putString(UploaderConstants.KEY_ATTEMPT_ID, options.attemptId)
        .putInt(UploaderConstants.KEY_PART_NUMBER, UploaderConstants.SINGLE_PUT_PART_NUMBER)
        .putString(UploaderConstants.KEY_FILE_PATH, options.filePath)
        .putLong(UploaderConstants.KEY_BYTE_OFFSET, 0L)
        .putLong(UploaderConstants.KEY_BYTE_LENGTH, byteLength)
        .putString(UploaderConstants.KEY_CONTENT_MD5, options.contentMd5Base64)
        .putString(UploaderConstants.KEY_CONTENT_TYPE, options.contentType)
        .putLong(UploaderConstants.KEY_EXPIRES_AT, options.expiresAtEpochMs)
        .putString(UploaderConstants.KEY_URL, options.url)
        .putBoolean(UploaderConstants.KEY_SINGLE_PUT, true)
        .build()
      dispatch(journal, identity, options.attemptId, UploaderConstants.SINGLE_PUT_PART_NUMBER, options.policy, byteLength, input)
    }
  }

  // Precondition failures are journaled with a distinct enqueue-prefixed
  // failure token.
  private fun precheckFail(
    journal: UploadJournal,
    identity: AttemptIdentity,
    attemptId: String,
    partNumber: Int,
    reason: UploadFailureReason,
  ): Boolean {
    UploadJournaling.journalFailed(
      journal,
      identity,
      attemptId,
      partNumber,
      null,
      null,
      false,
      reason,
      "enqueue:${MonotonicClock.nowEpochMs()}",
      null,
    )
    // Always false, so precheck can return this call directly for every failure branch.
    return false
  }

  private fun precheck(
    journal: UploadJournal,
    identity: AttemptIdentity,
    attemptId: String,
    partNumber: Int,
    filePath: String,
    byteOffset: Long,
    byteLength: Long,
    expiresAtEpochMs: Long,
  ): Boolean {
    // Expiry is checked first, so an expired request on a missing file reports EXPIRED; an expiry
    // equal to the current time also counts as expired.
    if (expiresAtEpochMs <= MonotonicClock.nowEpochMs()) {
      return precheckFail(journal, identity, attemptId, partNumber, UploadFailureReason.EXPIRED)
    }
    val file = File(filePath)
    if (!file.isFile) {
      return precheckFail(journal, identity, attemptId, partNumber, UploadFailureReason.FILE_MISSING)
    }
    // The slice must end within the file: offset 100 and length 50 on a 120-byte file gives 150 >
    // 120 and FILE_TRUNCATED, while ending exactly at 120 passes.
    if (byteLength <= 0 || byteOffset + byteLength > file.length()) {
      return precheckFail(journal, identity, attemptId, partNumber, UploadFailureReason.FILE_TRUNCATED)
    }
    return true
  }

  private fun dispatch(
    journal: UploadJournal,
    identity: AttemptIdentity,
    attemptId: String,
    partNumber: Int,
    policy: UploadNetworkPolicyOption,
    byteLength: Long,
    input: Data,
  ) {
    val request = buildRequest(attemptId, partNumber, policy, input)
    // Journal the dispatch (nativeTaskId + dispatchedAt) BEFORE the unique
    // work may execute.
    val nativeTaskId = request.id.toString()
    UploadJournaling.journalDispatch(
      journal,
      identity,
      attemptId,
      partNumber,
      nativeTaskId,
      policy,
      byteLength,
      MonotonicClock.nowEpochMs(),
    )
    // REPLACE swaps any existing job for the same attempt and part for this request, whose id was
    // just journaled; if journalDispatch throws, nothing is enqueued.
    workManager.enqueueUniqueWork(
      UploaderConstants.workName(attemptId, partNumber),
      ExistingWorkPolicy.REPLACE,
      request,
    )
  }

  private fun buildRequest(
    attemptId: String,
    partNumber: Int,
    policy: UploadNetworkPolicyOption,
    input: Data,
  ): OneTimeWorkRequest {
    // Unmetered policies wait for an unmetered network, and all others need only a connection.
    val constraints = Constraints.Builder()
      .setRequiredNetworkType(
        if (policy.requiresUnmetered) NetworkType.UNMETERED else NetworkType.CONNECTED,
      )
      .build()
    // The three tags give reconcileTasks the attempt and part to decode and let cancelAttempt find
    // every job of one attempt; retries back off exponentially from BACKOFF_SECONDS.
    val builder = OneTimeWorkRequest.Builder(PartUploadWorker::class.java)
      .setInputData(input)
      .setConstraints(constraints)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, UploaderConstants.BACKOFF_SECONDS, TimeUnit.SECONDS)
      .addTag(UploaderConstants.WORK_TAG_ALL)
      .addTag(UploaderConstants.attemptTag(attemptId))
      .addTag(UploaderConstants.partTag(partNumber))
    if (policy.isImmediate) {
      // Expedited requests fall back to ordinary work when the app's expedited quota is used up,
      // instead of failing.
      builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
    }
    return builder.build()
  }

  private fun reconcileTasks(): List<Map<String, Any?>> {
    // get blocks the calling thread until WorkManager returns every job it still keeps under the
    // shared tag, finished ones included.
    val infos = workManager.getWorkInfosByTag(UploaderConstants.WORK_TAG_ALL).get()
    return infos.mapNotNull { info ->
      val attemptId = info.tags
        .firstOrNull { it.startsWith(UploaderConstants.WORK_TAG_ATTEMPT_PREFIX) }
        ?.removePrefix(UploaderConstants.WORK_TAG_ATTEMPT_PREFIX)
      // A job missing either tag, or whose part suffix is not an integer, maps to null and is
      // dropped from the result.
      val wireNumber = info.tags
        .firstOrNull { it.startsWith(UploaderConstants.WORK_TAG_PART_PREFIX) }
        ?.removePrefix(UploaderConstants.WORK_TAG_PART_PREFIX)
        ?.toIntOrNull()
      if (attemptId == null || wireNumber == null) {
        null
      } else {
        // Report only; journal state is not changed here.
        mapOf(
          "nativeTaskId" to info.id.toString(),
          "attemptId" to attemptId,
          "partNumber" to UploadJournaling.jsPartNumber(wireNumber),
          "state" to nativeTaskState(info.state),
        )
      }
    }
  }

  private fun nativeTaskState(state: WorkInfo.State): String {
    // The when covers all six WorkInfo states, so it compiles as exhaustive with no else branch.
    return when (state) {
      WorkInfo.State.ENQUEUED -> "queued"
      WorkInfo.State.RUNNING -> "running"
      WorkInfo.State.SUCCEEDED -> "succeeded"
      WorkInfo.State.FAILED -> "failed"
      WorkInfo.State.BLOCKED -> "blocked"
      WorkInfo.State.CANCELLED -> "cancelled"
    }
  }

  private fun cancelAttempt(options: CancelAttemptOptions) {
    // The attempt id is checked before the config, so a bad id raises an error even if configure
    // has not run.
    if (!isSafeAttemptId(options.attemptId)) {
      throw UploaderException(UploaderErrorCode.INVALID_STATE, UploadFailureReason.INTERNAL)
    }
    val cfg = requireConfig()
    // The call waits for the cancellation to finish before the journal is opened; if it throws,
    // the journal is left unchanged.
    workManager.cancelAllWorkByTag(UploaderConstants.attemptTag(options.attemptId)).result.get()
    UploadJournal.open(cfg.databasePath).use { journal ->
      journal.cancelDispatchedParts(options.attemptId, MonotonicClock.nowEpochMs())
    }
  }
}
