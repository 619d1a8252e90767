/*
 * Tests BackgroundUploaderModule through ModuleHost on Robolectric, with FileVault's journal as
 * the database both modules share. Each test instance opens a fresh journal, applies the schema
 * and seeds one session, one asset, one attempt and three pending parts. configured() then builds
 * the uploader and configures it with that journal and owner. Requests go to a MockWebServer whose
 * answers each test scripts, and outcomes are read from the journal rows, the collected upload
 * events and WorkManager's work under the upload tag. stop() cancels all work and tears the hosts
 * and the server down after every test.
 */
package com.solnonix.backgrounduploader

import android.app.Notification
import android.app.NotificationManager
import android.util.Base64
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.lantaren.example.AppHost
import com.solnonix.filevault.FileVaultModule
import expo.modules.kotlin.ModuleHost
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackgroundUploaderModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * Each onUploadEvent body, read and written only under a lock on this list.
   */
  private val events = mutableListOf<Map<*, *>>()
  private val vault = ModuleHost(context, FileVaultModule()) { _, _ -> }
  /**
   * Runs in the field initializer, so every test instance gets its own journal path, the absolute
   * path journalOpen resolves with.
   */
  private val journal = AppHost.await(vault.call("journalOpen", listOf("journal.db"))) as String
  private val server = MockWebServer()
  /**
   * Byte i holds the value i (0 to 99), so a body taken from the wrong offset fails the byte
   * comparison.
   */
  private val bytes = ByteArray(100) { it.toByte() }
  /**
   * Written when the instance is built, so the 100-byte file exists before any enqueue.
   */
  private val file = File(context.filesDir, "clip.m4a").apply { writeBytes(bytes) }
  /**
   * One hour ahead, so the expiry precheck passes unless a test overrides expiresAtEpochMs.
   */
  private val later = System.currentTimeMillis() + 3_600_000
  /**
   * lateinit so stop() can test isInitialized; tests that never build an uploader skip its
   * destroy.
   */
  private lateinit var uploader: ModuleHost

  /**
   * Runs after the fields above, so the journal is already open. The session's owner 'owner-1'
   * matches the ownerSubject that configured() passes.
   */
  init {
    AppHost.start(context)
    AppHost.applySchema(vault)
    sql("INSERT INTO local_session (id, owner_subject) VALUES ('s-1', 'owner-1')")
    sql("INSERT INTO local_asset (id, session_id) VALUES ('a-1', 's-1')")
    sql("INSERT INTO upload_attempt (id, asset_id) VALUES ('att-1', 'a-1')")
    // Part numbers 0 to 2 are bound through a JSON array text such as "[0]". Part 0 is the row
    // that a single PUT later writes.
    for (part in 0..2) sql("INSERT INTO upload_part (attempt_id, part_number, state) VALUES ('att-1', ?, 'pending')", "[$part]")
  }

  @After
  fun stop() {
    // Waits on the cancel's result so no upload work is left queued when the hosts are destroyed.
    WorkManager.getInstance(context).cancelAllWork().result.get()
    if (::uploader.isInitialized) uploader.destroy()
    vault.destroy()
    server.shutdown()
  }

  /**
   * Returns the "rows" list of journalExecute's result. Numbers come back as doubles, which is why
   * http_status is compared with 200.0.
   */
  private fun sql(statement: String, bindings: String = "[]") =
    (AppHost.await(vault.call("journalExecute", listOf(statement, bindings))) as Map<*, *>)["rows"] as List<Map<*, *>>

  private fun configured(): ModuleHost {
    // Keeps only onUploadEvent bodies; a null body fails on the !! assertion.
    uploader = ModuleHost(context, BackgroundUploaderModule()) { name, body -> if (name == "onUploadEvent") synchronized(events) { events += body!! } }
    call("configure", mapOf("databasePath" to journal, "ownerSubject" to "owner-1"))
    return uploader
  }

  /**
   * Awaits the promise, so a rejection is thrown as its CodedException.
   */
  private fun call(function: String, vararg args: Any?): Any? = AppHost.await(uploader.call(function, args.toList()))

  /**
   * Base64 without line breaks of the MD5 digest, the form the Content-MD5 header is compared
   * against.
   */
  private fun md5(data: ByteArray) = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(data), Base64.NO_WRAP)

  /**
   * Arguments for enqueuePart on attempt att-1. drop and take clamp at the array's end, so part(2,
   * 90, 20) hashes only the last 10 bytes. The partNumber query lets answer() tell parts apart,
   * and keys in extra replace the defaults because map plus overwrites.
   */
  private fun part(number: Int, offset: Int, length: Int, vararg extra: Pair<String, Any?>) = mapOf(
    "attemptId" to "att-1", "partNumber" to number, "byteOffset" to offset, "byteLength" to length,
    "filePath" to file.path, "url" to server.url("/bucket/clip.m4a?partNumber=$number").toString(),
    "contentMd5Base64" to md5(bytes.drop(offset).take(length).toByteArray()), "policy" to "unmetered_only",
    "expiresAtEpochMs" to later,
  ) + extra

  /**
   * single() throws unless exactly one row matches.
   */
  private fun partRow(number: Int) = sql("SELECT state, http_status, etag, native_task_id FROM upload_part WHERE attempt_id = 'att-1' AND part_number = ?", "[$number]").single()

  private fun types() = synchronized(events) { events.map { it["type"] } }

  private fun payloads() = synchronized(events) { events.map { it["payload"] as Map<*, *> } }

  private fun work() = WorkManager.getInstance(context).getWorkInfosByTag("solnonix-upload").get()

  /**
   * Replaces the server's queue: each request's status comes from the lambda, and every answer
   * carries ETag "e".
   */
  private fun answer(status: (RecordedRequest) -> Int) {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(status(request)).addHeader("ETag", "\"e\"")
    }
  }

  /** The worker WorkManager would build for the part's enqueued request, which a metered network holds back. */
  private fun enqueuedWorker(number: Int): PartUploadWorker {
    val manager = WorkManagerImpl.getInstance(context)
    // The part row's native_task_id, parsed as the id of the request WorkManager holds.
    val id = UUID.fromString(partRow(number)["native_task_id"] as String)
    // After the enqueue, which WorkManager runs in order with this query; Room refuses the main thread.
    assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
    // Reads the input data WorkManager stored for that id, which is what the worker reads. The !!
    // fails if no work spec exists for the id.
    val input = CompletableFuture.supplyAsync { manager.workDatabase.workSpecDao().getWorkSpec(id.toString())!!.input }.get()
    // Built from the manager's own executors, worker factory and updaters, so the worker's
    // progress and foreground calls reach the same work database.
    val parameters = WorkerParameters(
      id, input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, manager.configuration.executor, manager.workTaskExecutor,
      manager.configuration.workerFactory, WorkProgressUpdater(manager.workDatabase, manager.workTaskExecutor),
      WorkForegroundUpdater(manager.workDatabase, manager.processor, manager.workTaskExecutor),
    )
    // Constructed directly rather than run by WorkManager, so a test can call getForegroundInfo or
    // doWork while the real request stays enqueued.
    return PartUploadWorker(context, parameters)
  }

  @Test
  fun enqueuePartUploadsTheSliceAndJournalsEachStep() {
    // The single queued answer; its quoted ETag "e-2" is what the part row must store, quotes
    // included.
    server.enqueue(MockResponse().setResponseCode(200).addHeader("ETag", "\"e-2\""))
    configured()
    // Part 2 covers bytes 10 to 49 (offset 10, length 40), the range the body and Content-MD5
    // checks compare.
    call("enqueuePart", part(2, 10, 40))
    // AppHost.start left the network unmetered, so the unmetered_only work runs without waiting.
    assertTrue(AppHost.awaitUploads(context))
    val request = server.takeRequest()
    assertEquals("PUT", request.method)
    assertEquals(bytes.copyOfRange(10, 50).toList(), request.body.readByteArray().toList())
    assertEquals(md5(bytes.copyOfRange(10, 50)), request.getHeader("Content-MD5"))
    assertEquals(listOf("uploaded", 200.0, "\"e-2\""), partRow(2).let { listOf(it["state"], it["http_status"], it["etag"]) })
    assertEquals(listOf("part_dispatched", "part_uploaded"), types())
    val rows = sql("SELECT event_id, type, session_id, asset_id FROM native_event ORDER BY created_at_epoch_ms, type")
    // Every emitted event has a native_event row with the same event_id.
    assertEquals(events.map { it["event_id"] }.toSet(), rows.map { it["event_id"] }.toSet())
    // part() passes only the attempt id, yet the uploaded event carries the seeded session and
    // asset ids.
    assertEquals(listOf("s-1", "a-1", 2), events[1].let { listOf(it["session_id"], it["asset_id"], (it["payload"] as Map<*, *>)["part_number"]) })
  }

  @Test
  fun callsBeforeConfigureAndAConfigureWithoutOwnerAreInvalidState() {
    // Never configured, so every call must fail with invalid_state. A configure with an empty
    // owner fails the same way.
    uploader = ModuleHost(context, BackgroundUploaderModule()) { _, _ -> }
    assertEquals("invalid_state", AppHost.rejection(uploader.call("enqueuePart", listOf(part(1, 0, 10)))))
    assertEquals("invalid_state", AppHost.rejection(uploader.call("cancelAttempt", listOf(mapOf("attemptId" to "att-1")))))
    assertEquals("invalid_state", AppHost.rejection(uploader.call("configure", listOf(mapOf("databasePath" to journal, "ownerSubject" to "")))))
  }

  @Test
  fun unsafeAttemptIdsAreRefused() {
    configured()
    // An empty id, a slash, a space and 129 characters are each refused with invalid_state.
    for (attemptId in listOf("", "att/1", "att 1", "a".repeat(129))) {
      assertEquals(attemptId, "invalid_state", AppHost.rejection(uploader.call("enqueuePart", listOf(part(1, 0, 10, "attemptId" to attemptId)))))
    }
    assertEquals("invalid_state", AppHost.rejection(uploader.call("cancelAttempt", listOf(mapOf("attemptId" to "../x")))))
    // Refused calls emit no upload event.
    assertTrue(events.isEmpty())
  }

  @Test
  fun enqueueSinglePutUploadsTheWholeFileOnceOnly() {
    // The first request gets 200 and every later one 412.
    answer { if (server.requestCount == 1) 200 else 412 }
    configured()
    val put = mapOf(
      "attemptId" to "att-1", "filePath" to file.path, "url" to server.url("/bucket/clip.m4a").toString(),
      "contentMd5Base64" to md5(bytes), "contentType" to "audio/mp4", "policy" to "any_network", "expiresAtEpochMs" to later,
    )
    call("enqueueSinglePut", put)
    assertTrue(AppHost.awaitUploads(context))
    val request = server.takeRequest()
    assertEquals(bytes.toList(), request.body.readByteArray().toList())
    // If-None-Match "*" is expected on the PUT, so a second PUT to the same object can be answered
    // with 412.
    assertEquals(listOf("audio/mp4", "*"), listOf(request.getHeader("Content-Type"), request.getHeader("If-None-Match")))
    // A single PUT is journaled in part row 0.
    assertEquals("uploaded", partRow(0)["state"])
    // The same PUT again: the 412 must end the row as failed_terminal, with a non-retryable
    // precondition_failed event.
    call("enqueueSinglePut", put)
    assertTrue(AppHost.awaitUploads(context))
    assertEquals(listOf("failed_terminal", 412.0), partRow(0).let { listOf(it["state"], it["http_status"]) })
    assertEquals(listOf("single_put_dispatched", "single_put_uploaded", "single_put_dispatched", "single_put_failed"), types())
    assertEquals(listOf(false, "precondition_failed"), payloads().last().let { listOf(it["retryable"], it["reason"]) })
    // Single-PUT payloads carry no part_number key.
    assertTrue(payloads().none { it.containsKey("part_number") })
  }

  @Test
  fun precheckFailuresAreJournaledAndResolve() {
    configured()
    // An expiry of 1 ms is long past, so part 1 fails as expired and resolves null without any
    // work.
    assertNull(call("enqueuePart", part(1, 0, 10, "expiresAtEpochMs" to 1L)))
    assertNull(call("enqueuePart", part(2, 0, 10, "filePath" to File(context.filesDir, "gone.m4a").path)))
    // Offset 90 plus length 20 passes the 100-byte file's end, giving file_truncated. Part 2's
    // last outcome, failed_terminal, is what its row keeps.
    assertNull(call("enqueuePart", part(2, 90, 20)))
    assertEquals(listOf("expired", "file_missing", "file_truncated"), payloads().map { it["reason"] })
    assertEquals(listOf("part_failed"), types().distinct())
    assertEquals(listOf("failed_retryable", "failed_terminal"), listOf(partRow(1)["state"], partRow(2)["state"]))
    assertEquals(3, sql("SELECT * FROM native_event WHERE type = 'part_failed'").size)
    assertTrue(work().isEmpty())
    assertEquals(0, server.requestCount)
  }

  @Test
  fun reconcileTasksListsEachUploadWorkItem() {
    // A metered network holds the work back, so both tasks are still queued when listed.
    AppHost.network(context, metered = true)
    configured()
    call("enqueuePart", part(1, 0, 50))
    call("enqueueSinglePut", mapOf("attemptId" to "att-1", "filePath" to file.path, "url" to server.url("/o").toString(), "contentMd5Base64" to md5(bytes), "contentType" to "audio/mp4", "expiresAtEpochMs" to later))
    // A null partNumber (the single PUT) sorts as 0, ahead of part 1.
    val tasks = (call("reconcileTasks") as List<Map<*, *>>).sortedBy { it["partNumber"] as Int? ?: 0 }
    assertEquals(listOf(null, 1), tasks.map { it["partNumber"] })
    assertEquals(listOf("att-1", "att-1"), tasks.map { it["attemptId"] })
    assertEquals(listOf("queued", "queued"), tasks.map { it["state"] })
    // The single PUT's task id is the one stored in part row 0.
    assertEquals(listOf(partRow(0)["native_task_id"], partRow(1)["native_task_id"]), tasks.map { it["nativeTaskId"] })
  }

  @Test
  fun cancelAttemptCancelsItsWorkAndEndsItsDispatchedParts() {
    AppHost.network(context, metered = true)
    configured()
    call("enqueuePart", part(1, 0, 50))
    call("enqueuePart", part(2, 50, 50))
    call("cancelAttempt", mapOf("attemptId" to "att-1"))
    assertEquals(listOf(WorkInfo.State.CANCELLED), work().map { it.state }.distinct())
    // Part 0 was never enqueued and stays pending; the two dispatched parts become
    // failed_terminal.
    assertEquals(listOf("pending", "failed_terminal", "failed_terminal"), (0..2).map { partRow(it)["state"] })
    assertEquals(0, server.requestCount)
  }

  @Test
  fun statusesDecideRetryAndState() {
    // Part 1 gets 503 and part 2 gets 403.
    answer { if ("partNumber=1" in it.path!!) 503 else 403 }
    configured()
    call("enqueuePart", part(1, 0, 50))
    call("enqueuePart", part(2, 50, 50))
    // Waits until one work item is enqueued again after one run (the 503 retry) and the other has
    // failed after one run.
    assertTrue(AppHost.until { work().map { it.state to it.runAttemptCount }.toSet() == setOf(WorkInfo.State.ENQUEUED to 1, WorkInfo.State.FAILED to 1) })
    val failures = payloads().filter { it.containsKey("reason") }.associateBy { it["part_number"] }
    assertEquals(listOf(true, "http_status", 503), failures.getValue(1).let { listOf(it["retryable"], it["reason"], it["http_status"]) })
    assertEquals(listOf(false, "authorization_rejected", 403), failures.getValue(2).let { listOf(it["retryable"], it["reason"], it["http_status"]) })
    // Both rows are expected as failed_retryable, although only the 503 event is marked retryable.
    assertEquals(listOf("failed_retryable", "failed_retryable"), listOf(partRow(1)["state"], partRow(2)["state"]))
  }

  @Test
  fun aLateOutcomeFromAReplacedTaskIsNotRecorded() {
    AppHost.network(context, metered = true)
    configured()
    call("enqueuePart", part(1, 0, 50))
    val replaced = partRow(1)["native_task_id"] as String
    // Enqueuing part 1 a second time gives its row a new native task id.
    call("enqueuePart", part(1, 0, 50))
    val current = partRow(1)["native_task_id"]
    assertNotEquals(replaced, current)
    // Journals an upload outcome for the replaced task id directly. use closes the journal
    // afterwards.
    UploadJournal.open(journal).use { journal ->
      UploadJournaling.journalUploaded(journal, AttemptIdentity("a-1", "s-1"), "att-1", 1, 200, "\"late\"", 50, "$replaced:0", replaced)
    }
    // The row keeps its dispatched state, the current id and no etag, so an outcome for an id that
    // is no longer current is not applied.
    assertEquals(listOf("dispatched", current, null), partRow(1).let { listOf(it["state"], it["native_task_id"], it["etag"]) })
    assertFalse(types().contains("part_uploaded"))
    assertTrue(sql("SELECT * FROM native_event WHERE type = 'part_uploaded'").isEmpty())
  }

  @Test
  fun theForegroundNotificationIsOngoingOnTheUploadChannel() {
    AppHost.network(context, metered = true)
    configured()
    call("enqueuePart", part(1, 0, 50))
    // getForegroundInfo is a suspend function, hence runBlocking.
    val info = runBlocking { enqueuedWorker(1).getForegroundInfo() }
    val notification = info.notification
    assertNotEquals(0, info.notificationId)
    assertEquals("solnonix_upload", notification.channelId)
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals(context.getString(R.string.solnonix_upload_notification_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE))
    // The channel exists after the call, named from the module's string resource.
    val channel = context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("solnonix_upload")
    assertEquals(context.getString(R.string.solnonix_upload_notification_channel), channel.name)
  }

  @Test
  fun stoppingTheWorkerDuringThePutSendsNoErrorEvent() {
    // The server reads the PUT but never answers, so the worker stays inside the request.
    server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
    AppHost.network(context, metered = true)
    configured()
    call("enqueuePart", part(1, 0, 50))
    val worker = enqueuedWorker(1)
    val run = runBlocking {
      // Runs doWork on the IO dispatcher; takeRequest below blocks until the PUT has reached the
      // server, and only then is the worker cancelled.
      val run = launch(Dispatchers.IO) { worker.doWork() }
      server.takeRequest()
      run.cancelAndJoin()
      run
    }
    assertTrue(run.isCancelled)
    // Cancellation emits no failure event, and the row stays dispatched.
    assertEquals(listOf("part_dispatched"), types())
    assertEquals("dispatched", partRow(1)["state"])
  }
}
