/*
 * Tests FileVaultModule through ModuleHost on Robolectric: sealing, hashing, writing and deleting
 * files under filesDir/capture, the journal functions that run SQL for the JS layer, and the error
 * events that accompany failures. Every event the host emits is recorded with its name, under a
 * lock on the list. Rejections are read as their codes through AppHost.rejection. Tests that need
 * the journal call configured() first; the others exercise the module unconfigured. The host is
 * destroyed after each test.
 */
package com.solnonix.filevault

import com.lantaren.example.AppHost
import expo.modules.kotlin.ModuleHost
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileVaultModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  private val events = mutableListOf<Pair<String, Map<*, *>>>()
  /**
   * A null event body fails on the !! assertion.
   */
  private val vault = ModuleHost(context, FileVaultModule()) { name, body -> synchronized(events) { events += name to body!! } }
  /**
   * The directory getDirectories reports as applicationSupport; the module creates it.
   */
  private val captured = File(context.filesDir, "capture")
  /**
   * Two UUIDs joined by underscores, then further parts. The tests expect the first UUID back as
   * session_id and the second as asset_id.
   */
  private val uuidName = "0b6f3f2e-6a51-4c2e-9d55-1c1f0e1a2b3c_7d2c4e1a-3b5f-4a6d-8e9f-0a1b2c3d4e5f_a_b.m4a"

  private fun call(function: String, vararg args: Any?): Any? = AppHost.await(vault.call(function, args.toList()))

  private fun rejection(function: String, vararg args: Any?): String? = AppHost.rejection(vault.call(function, args.toList()))

  private fun path(name: String) = mapOf("path" to File(captured, name).path)

  /**
   * Creates the capture directory first, since it may not exist yet, then writes name.tmp, the
   * form sealFile takes.
   */
  private fun temporary(name: String, text: String) = File(captured, "$name.tmp").apply { parentFile!!.mkdirs(); writeText(text) }

  /**
   * Lowercase hex, the format of sha256_hex.
   */
  private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

  private fun rows(sql: String): List<Map<*, *>> = (call("journalExecute", sql, "[]") as Map<*, *>)["rows"] as List<Map<*, *>>

  private fun eventsNamed(name: String) = synchronized(events) { events.filter { it.first == name }.map { it.second } }

  /** As the app's JS: opens the journal, creates its tables and configures FileVault with it. */
  private fun configured() {
    val journal = call("journalOpen", "journal.db") as String
    AppHost.applySchema(vault)
    call("configure", mapOf("databasePath" to journal, "ownerSubject" to "owner-1"))
  }

  @After
  fun stop() = vault.destroy()

  @Test
  fun configureRejectsAnEmptyFieldWithAnErrorEvent() {
    // An empty databasePath is refused. The error event names the configure operation with a null
    // filename.
    assertEquals("invalid_state", rejection("configure", mapOf("databasePath" to "", "ownerSubject" to "owner-1")))
    val error = eventsNamed("error").single()
    assertEquals(mapOf("code" to "invalid_state", "operation" to "configure", "filename" to null), error["payload"])
    // With no file name to take it from, the session is "unknown".
    assertEquals("unknown", error["session_id"])
  }

  @Test
  fun journalFunctionsRunTheJsLayersDatabase() {
    val journal = call("journalOpen", "journal.db") as String
    // The database lives in filesDir/SQLite, and journalOpen resolves with its absolute path.
    assertEquals(File(context.filesDir, "SQLite/journal.db").absolutePath, journal)
    call("journalExecute", "CREATE TABLE t (x INTEGER, y TEXT)", "[]")
    call("journalBegin")
    // Bound from 2.0, stored as an integer, and one row is affected.
    assertEquals(1, (call("journalExecute", "INSERT INTO t VALUES (?, ?)", "[2.0, \"a\"]") as Map<*, *>)["rowsAffected"])
    call("journalCommit")
    call("journalBegin")
    call("journalExecute", "INSERT INTO t VALUES (?, ?)", "[3, null]")
    // The insert of 3 is rolled back, so the select below finds one row only.
    call("journalRollback")
    // A whole number is bound as an integer and read back as a double.
    val select = call("journalExecute", "SELECT x, typeof(x) AS kind, y FROM t", "[]")
    assertEquals(mapOf("rows" to listOf(mapOf("x" to 2.0, "kind" to "integer", "y" to "a")), "rowsAffected" to 0), select)
    call("journalClose")
    // Once the journal is closed, journalExecute rejects with unexpected.
    assertEquals("unexpected", rejection("journalExecute", "SELECT 1", "[]"))
  }

  @Test
  fun journalOpenRefusesABadName() {
    assertEquals("unexpected", rejection("journalOpen", "../journal.db"))
    // A name with ../ is refused, and nothing is created beside filesDir.
    assertFalse(File(context.filesDir, "journal.db").exists())
  }

  @Test
  fun getDirectoriesGivesTheCreatedCaptureDirectory() {
    val directories = call("getDirectories") as Map<*, *>
    assertEquals(captured.absolutePath, directories["applicationSupport"])
    // getDirectories creates the capture directory, not only names it.
    assertTrue(captured.isDirectory)
  }

  @Test
  fun sealFileSealsHashesAndJournalsTheEvent() {
    configured()
    temporary(uuidName, "audio")
    val result = call("sealFile", path("$uuidName.tmp"))
    // byte_length is a Long: 5 for "audio".
    assertEquals(mapOf("byte_length" to 5L, "sha256_hex" to sha256("audio")), result)
    assertEquals("audio", File(captured, uuidName).readText())
    // The .tmp file is renamed to the final name, not copied.
    assertFalse(File(captured, "$uuidName.tmp").exists())
    val event = eventsNamed("file_sealed").single()
    assertEquals("0b6f3f2e-6a51-4c2e-9d55-1c1f0e1a2b3c", event["session_id"])
    assertEquals("7d2c4e1a-3b5f-4a6d-8e9f-0a1b2c3d4e5f", event["asset_id"])
    val row = rows("SELECT event_id, module, type, session_id, asset_id, payload_json FROM native_event").single()
    assertEquals(event["event_id"], row["event_id"])
    assertEquals(listOf("file-vault", "file_sealed", event["session_id"], event["asset_id"]), listOf(row["module"], row["type"], row["session_id"], row["asset_id"]))
    // The payload JSON holds the same hash the call resolved with.
    assertTrue((row["payload_json"] as String).contains("\"sha256_hex\":\"${sha256("audio")}\""))
    assertTrue(eventsNamed("error").isEmpty())
  }

  @Test
  fun otherNamesAreJournaledUnderTheUnknownSession() {
    configured()
    temporary("clip.m4a", "x")
    call("sealFile", path("clip.m4a.tmp"))
    val event = eventsNamed("file_sealed").single()
    // A name without the two ids gives session "unknown" and a null asset, in the event and in the
    // row alike.
    assertEquals(listOf("unknown", null), listOf(event["session_id"], event["asset_id"]))
    assertEquals(listOf(mapOf("session_id" to "unknown", "asset_id" to null)), rows("SELECT session_id, asset_id FROM native_event"))
  }

  @Test
  fun sealingRefusesAPathWithoutTmpAndAnExistingSealedFile() {
    temporary("clip.m4a", "new")
    File(captured, "clip.m4a").writeText("old")
    // A path without .tmp is refused.
    assertEquals("invalid_state", rejection("sealFile", path("clip.m4a")))
    // A sealed file already present is refused and keeps its content "old".
    assertEquals("invalid_state", rejection("sealFile", path("clip.m4a.tmp")))
    assertEquals("old", File(captured, "clip.m4a").readText())
    assertEquals(listOf("seal_file", "seal_file"), eventsNamed("error").map { (it["payload"] as Map<*, *>)["operation"] })
  }

  @Test
  fun sealingAgainAfterTheTmpIsGoneHashesTheSealedFile() {
    temporary("clip.m4a", "abc")
    val first = call("sealFile", path("clip.m4a.tmp"))
    // With the .tmp gone, the sealed file is hashed and the call resolves with the same result.
    assertEquals(first, call("sealFile", path("clip.m4a.tmp")))
  }

  @Test
  fun sealingBeforeConfigureResolvesAndSendsAnErrorEvent() {
    temporary("clip.m4a", "abc")
    // Without configure, sealing still resolves (3 bytes for "abc").
    assertEquals(3L, (call("sealFile", path("clip.m4a.tmp")) as Map<*, *>)["byte_length"])
    val payload = eventsNamed("error").single()["payload"]
    // Only the journal append fails, reported with the file name stripped of .tmp.
    assertEquals(mapOf("code" to "invalid_state", "operation" to "journal_append", "filename" to "clip.m4a"), payload)
    // file_sealed is still emitted once.
    assertEquals(1, eventsNamed("file_sealed").size)
  }

  @Test
  fun hashFileHashesWithoutAnEvent() {
    File(captured.apply { mkdirs() }, "clip.m4a").writeText("hello")
    assertEquals(mapOf("byte_length" to 5L, "sha256_hex" to sha256("hello")), call("hashFile", path("clip.m4a")))
    // hashFile emits no event at all.
    assertTrue(events.isEmpty())
  }

  @Test
  fun writeSealedBytesWritesAndSealsOverAnEarlierFile() {
    configured()
    File(captured.apply { mkdirs() }, uuidName).writeText("old")
    // "aGk=" is Base64 for "hi", as the asserted content and length (2) show.
    val result = call("writeSealedBytes", mapOf("path" to File(captured, "$uuidName.tmp").path, "base64" to "aGk="))
    assertEquals(mapOf("byte_length" to 2L, "sha256_hex" to sha256("hi")), result)
    // Unlike sealFile, this replaces an already sealed file.
    assertEquals("hi", File(captured, uuidName).readText())
    assertEquals(1, rows("SELECT * FROM native_event WHERE type = 'file_sealed'").size)
  }

  @Test
  fun statFileReportsExistenceAndLength() {
    File(captured.apply { mkdirs() }, "clip.m4a").writeText("four")
    assertEquals(mapOf("exists" to true, "byte_length" to 4L), call("statFile", path("clip.m4a")))
    // A missing file resolves as not existing with length 0 instead of rejecting.
    assertEquals(mapOf("exists" to false, "byte_length" to 0L), call("statFile", path("gone.m4a")))
    // A directory path rejects with io_failure.
    assertEquals("io_failure", rejection("statFile", mapOf("path" to captured.path)))
  }

  @Test
  fun deleteFileResolvesNullAlsoForAMissingFile() {
    val file = File(captured.apply { mkdirs() }, "clip.m4a").apply { writeText("x") }
    assertNull(call("deleteFile", path("clip.m4a")))
    assertFalse(file.exists())
    // Deleting a missing file resolves null as well.
    assertNull(call("deleteFile", path("clip.m4a")))
  }

  @Test
  fun aFailureRejectsWithTheCodeAndSendsAnErrorEvent() {
    // A missing file rejects with io_failure. The error payload gives the name without .tmp, and
    // the asset id is taken from that name.
    assertEquals("io_failure", rejection("hashFile", path("$uuidName.tmp")))
    val error = eventsNamed("error").single()
    assertEquals(mapOf("code" to "io_failure", "operation" to "hash_file", "filename" to uuidName), error["payload"])
    assertEquals("7d2c4e1a-3b5f-4a6d-8e9f-0a1b2c3d4e5f", error["asset_id"])
    // The one-character base64 text "a" is refused with invalid_state, not io_failure.
    assertEquals("invalid_state", rejection("writeSealedBytes", mapOf("path" to File(captured, "x.tmp").path, "base64" to "a")))
  }
}
