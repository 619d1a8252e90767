/*
 * Uploads one byte range of a local file with an HTTP PUT from a WorkManager coroutine worker and
 * records the result in an upload journal. doWork moves to the IO dispatcher, and execute checks
 * the input data and opens the journal. upload then resolves the attempt identity, checks expiry,
 * the file, the byte range and the URL, and sends the request through the OkHttp callback bridge
 * in Call.await. After the identity is resolved, each outcome is journaled with a per-run token
 * and the request id before the worker returns success, failure or retry, with retries capped by
 * retryOrFail.
 */
package com.solnonix.backgrounduploader

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import java.io.File
import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.Response

/** Background part uploader. Owns: inspect → PUT part → journal outcome. */
class PartUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    /**
     * Supplies the ongoing notification WorkManager shows when this work runs in the foreground.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = buildForegroundInfo()

    /**
     * Blocking database, file and network work all run on the IO dispatcher rather than on the
     * calling coroutine's thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) { execute() }

    private suspend fun execute(): Result {
        val databasePath = inputData.getString(UploaderConstants.KEY_DATABASE_PATH)
        val ownerSubject = inputData.getString(UploaderConstants.KEY_OWNER_SUBJECT)
        val attemptId = inputData.getString(UploaderConstants.KEY_ATTEMPT_ID)
        val filePath = inputData.getString(UploaderConstants.KEY_FILE_PATH)
        val url = inputData.getString(UploaderConstants.KEY_URL)
        val contentMd5 = inputData.getString(UploaderConstants.KEY_CONTENT_MD5)
        val contentType = inputData.getString(UploaderConstants.KEY_CONTENT_TYPE)
        // The -1 defaults mark absent keys so the check below rejects them; part number 0 passes,
        // but a byte length of 0 does not.
        val partNumber = inputData.getInt(UploaderConstants.KEY_PART_NUMBER, -1)
        val byteOffset = inputData.getLong(UploaderConstants.KEY_BYTE_OFFSET, -1L)
        val byteLength = inputData.getLong(UploaderConstants.KEY_BYTE_LENGTH, -1L)
        // An absent expiry defaults to 0, and upload then treats the work as already expired.
        val expiresAtEpochMs = inputData.getLong(UploaderConstants.KEY_EXPIRES_AT, 0L)
        val singlePut = inputData.getBoolean(UploaderConstants.KEY_SINGLE_PUT, false)
        // contentType is optional because it is only used for a single PUT.
        if (
            databasePath == null || ownerSubject == null || attemptId == null ||
            filePath == null || url == null || contentMd5 == null ||
            partNumber < 0 || byteOffset < 0 || byteLength <= 0
        ) {
            // No journal is open yet, so only an error event goes out, and no part number is sent
            // because it may itself be invalid.
            UploadJournaling.emitErrorOnly(
                UploaderErrorCode.INVALID_STATE, UploadFailureReason.INTERNAL, attemptId, null,
            )
            // Malformed input cannot improve on a later run, so this fails without retrying.
            return Result.failure()
        }
        // A failure to open the journal is treated as possibly transient and goes through
        // retryOrFail.
        val journal = try {
            UploadJournal.open(databasePath)
        } catch (error: UploaderException) {
            UploadJournaling.emitErrorOnly(
                UploaderErrorCode.DATABASE_FAILURE,
                UploadFailureReason.DATABASE_FAILURE,
                attemptId,
                UploadJournaling.jsPartNumber(partNumber),
            )
            return retryOrFail()
        } catch (error: Throwable) {
            UploadJournaling.emitErrorOnly(
                UploaderErrorCode.INTERNAL,
                UploadFailureReason.INTERNAL,
                attemptId,
                UploadJournaling.jsPartNumber(partNumber),
            )
            return retryOrFail()
        }
        return try {
            // use closes the journal on every exit from upload, including thrown exceptions.
            journal.use {
                upload(
                    journal = it,
                    ownerSubject = ownerSubject,
                    attemptId = attemptId,
                    partNumber = partNumber,
                    filePath = filePath,
                    byteOffset = byteOffset,
                    byteLength = byteLength,
                    url = url,
                    contentMd5Base64 = contentMd5,
                    contentType = contentType,
                    expiresAtEpochMs = expiresAtEpochMs,
                    singlePut = singlePut,
                )
            }
        } catch (error: UploaderException) {
            // An UploaderException that escapes upload, for example from a journal write, is
            // reported as a database failure and retried.
            UploadJournaling.emitErrorOnly(
                UploaderErrorCode.DATABASE_FAILURE,
                UploadFailureReason.DATABASE_FAILURE,
                attemptId,
                UploadJournaling.jsPartNumber(partNumber),
            )
            retryOrFail()
        } catch (error: CancellationException) {
            // A stopped worker or a cancelled upload is no failure: no error event, and the
            // cancellation goes on to WorkManager.
            throw error
        } catch (error: Throwable) {
            UploadJournaling.emitErrorOnly(
                UploaderErrorCode.INTERNAL,
                UploadFailureReason.INTERNAL,
                attemptId,
                UploadJournaling.jsPartNumber(partNumber),
            )
            retryOrFail()
        }
    }

    private suspend fun upload(
        journal: UploadJournal,
        ownerSubject: String,
        attemptId: String,
        partNumber: Int,
        filePath: String,
        byteOffset: Long,
        byteLength: Long,
        url: String,
        contentMd5Base64: String,
        contentType: String?,
        expiresAtEpochMs: Long,
        singlePut: Boolean,
    ): Result {
        // Resolve identity once; a missing attempt is unrecoverable.
        val identity = try {
            // An UploaderException here ends the work as a permanent state error with no retry.
            journal.attemptIdentity(attemptId, ownerSubject)
        } catch (error: UploaderException) {
            UploadJournaling.emitErrorOnly(
                UploaderErrorCode.INVALID_STATE,
                UploadFailureReason.DATABASE_FAILURE,
                attemptId,
                UploadJournaling.jsPartNumber(partNumber),
            )
            return Result.failure()
        }
        // Includes runAttemptCount so each retry of the same request gets its own id, while
        // expectedNativeTaskId stays the bare request id.
        val runToken = "$id:$runAttemptCount"
        // Expiry is checked before any file or network work, and an expiry equal to now counts as
        // expired.
        if (expiresAtEpochMs <= MonotonicClock.nowEpochMs()) {
            UploadJournaling.journalFailed(
                journal, identity, attemptId, partNumber, null, null,
                retryable = false, reason = UploadFailureReason.EXPIRED,
                runToken = runToken,
                expectedNativeTaskId = id.toString(),
            )
            return Result.failure()
        }
        val file = File(filePath)
        if (!file.isFile) {
            UploadJournaling.journalFailed(
                journal, identity, attemptId, partNumber, null, null,
                retryable = false, reason = UploadFailureReason.FILE_MISSING,
                runToken = runToken,
                expectedNativeTaskId = id.toString(),
            )
            return Result.failure()
        }
        // The range must fit in the file's current length: offset 10 with length 5 against a
        // 14-byte file gives 15 > 14, which is reported as truncated.
        if (byteOffset + byteLength > file.length()) {
            UploadJournaling.journalFailed(
                journal, identity, attemptId, partNumber, null, null,
                retryable = false, reason = UploadFailureReason.FILE_TRUNCATED,
                runToken = runToken,
                expectedNativeTaskId = id.toString(),
            )
            return Result.failure()
        }
        // A URL that does not parse cannot succeed on a later run, so it fails permanently.
        val urlParsed = url.toHttpUrlOrNull() ?: run {
            UploadJournaling.journalFailed(
                journal, identity, attemptId, partNumber, null, null,
                retryable = false, reason = UploadFailureReason.INTERNAL,
                runToken = runToken,
                expectedNativeTaskId = id.toString(),
            )
            return Result.failure()
        }
        // Only a single PUT carries a content type, and a type string that does not parse also
        // leaves the media type null.
        val mediaType = if (singlePut && contentType != null) {
            contentType.toMediaTypeOrNull()
        } else {
            null
        }
        // The body sends only byteLength bytes starting at byteOffset, not the whole file.
        val body = FileRangeRequestBody(filePath, byteOffset, byteLength, mediaType)
        val request = Request.Builder()
            .url(urlParsed)
            .put(body)
            .header("Content-MD5", contentMd5Base64)
            .apply {
                if (singlePut) {
                    // With If-None-Match: * the server refuses to overwrite an existing object,
                    // and classifyHttpStatus makes the resulting 412 non-retryable.
                    header("If-None-Match", "*")
                }
            }
            .build()
        val call = UploadHttpClient.client.newCall(request)
        val response = try {
            // Suspends until the response arrives; cancelling the coroutine cancels the HTTP call.
            call.await()
        } catch (error: IOException) {
            // An IOException whose message equals RANGE_UNAVAILABLE means the file range could not
            // be read, which is a permanent failure; any other I/O error is a retryable network
            // failure.
            val truncated = error.message == RANGE_UNAVAILABLE
            UploadJournaling.journalFailed(
                journal, identity, attemptId, partNumber, null, null,
                retryable = !truncated,
                reason = if (truncated) UploadFailureReason.FILE_TRUNCATED else UploadFailureReason.NETWORK,
                runToken = runToken,
                expectedNativeTaskId = id.toString(),
            )
            return if (truncated) Result.failure() else retryOrFail()
        }
        // Only the status and ETag are read, and use closes the response on every path.
        return response.use { response ->
            val status = response.code
            val etag = response.header("ETag")
            // Any 2xx status counts as uploaded, and the ETag may be null.
            if (status in 200..299) {
                UploadJournaling.journalUploaded(
                    journal, identity, attemptId, partNumber, status, etag,
                    byteLength, runToken, id.toString(),
                )
                Result.success()
            } else {
                // For example, 503 gives a retryable HTTP_STATUS failure and 403 a non-retryable
                // AUTHORIZATION_REJECTED one.
                val (retryable, reason) = classifyHttpStatus(status)
                UploadJournaling.journalFailed(
                    journal, identity, attemptId, partNumber, status, etag,
                    retryable = retryable, reason = reason,
                    runToken = runToken,
                    expectedNativeTaskId = id.toString(),
                )
                if (retryable) retryOrFail() else Result.failure()
            }
        }
    }

    /**
     * runAttemptCount is 0 on the first run, so counts 0 through 7 may retry and the ninth run
     * (count 8) fails.
     */
    private fun retryOrFail(): Result =
        if (runAttemptCount >= MAX_RUN_ATTEMPTS) Result.failure() else Result.retry()

    private fun buildForegroundInfo(): ForegroundInfo {
        val context = applicationContext
        // Notification channels exist only from API 26 on; older versions rely on the builder's
        // low priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(
                NotificationChannel(
                    UploaderConstants.NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.solnonix_upload_notification_channel),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        val notification = NotificationCompat.Builder(context, UploaderConstants.NOTIFICATION_CHANNEL_ID)
            .setContentTitle(context.getString(R.string.solnonix_upload_notification_title))
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        return ForegroundInfo(notificationId(), notification)
    }

    private fun notificationId(): Int {
        val attemptId = inputData.getString(UploaderConstants.KEY_ATTEMPT_ID).orEmpty()
        val partNumber = inputData.getInt(UploaderConstants.KEY_PART_NUMBER, 0)
        // Multiplying by 31 may overflow, and the mask clears the sign bit so the id is
        // non-negative; a result of 0 becomes 1. The same attempt and part give the same id on
        // every run.
        return ((attemptId.hashCode() * 31 + partNumber) and 0x7fffffff).takeIf { it != 0 } ?: 1
    }

    companion object {
        private const val MAX_RUN_ATTEMPTS = 8
        private const val RANGE_UNAVAILABLE = "range_unavailable"
    }
}

/** Suspending OkHttp call that cancels the request on coroutine cancellation. */
private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation {
        try {
            // Any exception from cancel is swallowed so the cancellation handler itself never
            // throws.
            cancel()
        } catch (error: Throwable) {
        }
    }
    // The callbacks run on OkHttp's dispatcher threads and resume the suspended coroutine from
    // there.
    enqueue(
        object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A continuation that was already cancelled has been resumed, so a late failure is
                // dropped.
                if (!continuation.isCancelled) {
                    continuation.resumeWithException(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (continuation.isCancelled) {
                    // A response that arrives after cancellation is closed here, because no caller
                    // will ever receive it to close it.
                    response.close()
                } else {
                    continuation.resume(response)
                }
            }
        },
    )
}
