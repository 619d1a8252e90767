package com.lantaren.example

import com.solnonix.backgrounduploader.BackgroundUploaderModule
import com.solnonix.filevault.FileVaultModule
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The example: does the JS host's part for a file of calls (-Dcalls=FILE), one a line,
 * `Module.function [json arguments]`, where `$JOURNAL` stands for the journal database's path, or
 * `wait`, which waits until no upload work is left. It prints each result or rejection code, and
 * every event as it comes, and ends when the calls are done and no upload work is left.
 */
@RunWith(RobolectricTestRunner::class)
class RunCalls {
  @Test
  fun run() {
    val calls = File(System.getProperty("calls") ?: error("give the calls file as -Dcalls=FILE"))
    val context = RuntimeEnvironment.getApplication()
    AppHost.start(context)
    val hosts = mapOf("FileVault" to FileVaultModule(), "BackgroundUploader" to BackgroundUploaderModule())
      .mapValues { (name, module) -> ModuleHost(context, module) { event, body -> print("event $name.$event ${json(body)}") } }
    val journal = AppHost.await(hosts.getValue("FileVault").call("journalOpen", listOf("journal.db"))) as String
    AppHost.applySchema(hosts.getValue("FileVault"))
    print("journal $journal")
    for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      if (line == "wait") {
        awaitUploads()
        continue
      }
      val target = line.substringBefore(' ')
      val host = hosts[target.substringBefore('.')] ?: error("no module in $line")
      val args = JSONArray(line.substringAfter(' ', "[]").replace("\$JOURNAL", JSONObject.quote(journal).trim('"')))
      val answer = host.call(target.substringAfter('.'), (0 until args.length()).map { args.get(it) })
      try {
        print("$target -> ${json(AppHost.await(answer))}")
      } catch (error: CodedException) {
        print("$target rejected ${error.code}")
      }
    }
    awaitUploads()
    hosts.values.forEach { it.destroy() }
  }

  private fun awaitUploads() =
    print(if (AppHost.awaitUploads(RuntimeEnvironment.getApplication())) "uploads done" else "uploads still pending")

  private fun json(value: Any?): String = JSONObject.wrap(value)?.toString() ?: "null"

  private fun print(line: String) = synchronized(this) { println(line) }
}
