package com.solnonix.filevault

import com.lantaren.example.AppHost
import expo.modules.kotlin.ModuleHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileVaultModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  private val vault = ModuleHost(context, FileVaultModule()) { name, body -> synchronized(events) { events += name to body } }

  @Test
  fun getDirectoriesGivesTheCreatedCaptureDirectory() {
    val directories = AppHost.await(vault.call("getDirectories")) as Map<*, *>
    val capture = File(context.filesDir, "capture")
    assertEquals(capture.absolutePath, directories["applicationSupport"])
    assertTrue(capture.isDirectory)
  }
}
