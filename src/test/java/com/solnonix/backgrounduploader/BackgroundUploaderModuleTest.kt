package com.solnonix.backgrounduploader

import com.lantaren.example.AppHost
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackgroundUploaderModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  private val uploader = ModuleHost(context, BackgroundUploaderModule()) { _, _ -> }

  @Test
  fun configureWithoutOwnerIsInvalidState() {
    val answer = uploader.call("configure", listOf(mapOf("databasePath" to "/x.db", "ownerSubject" to "")))
    assertEquals("invalid_state", AppHost.rejection(answer))
  }
}
