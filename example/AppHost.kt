package com.lantaren.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The app's part around the two modules, on the Robolectric Android host: its startup
 * (WorkManager and the device's network) and what its JS layer does first (the journal schema).
 */
object AppHost {
  /** As the app's startup: WorkManager for this Context with the default configuration. */
  fun start(context: Context) {
    // WorkManager.initialize refuses a second call in one process, and each Robolectric test has
    // a new Context, so the instance is replaced as a whole. Its factory, which initialize calls,
    // is named like the class's constructor in Kotlin, so it is reached by its JVM name.
    val workManager = Class.forName("androidx.work.impl.WorkManagerImplExtKt")
      .getMethod("createWorkManager", Context::class.java, Configuration::class.java)
      .invoke(null, context, Configuration.Builder().build()) as WorkManagerImpl
    WorkManagerImpl.setDelegate(workManager)
    network(context, metered = false)
  }

  /** Gives the device a connected, validated network: Wi-Fi, unmetered, or else mobile, metered. */
  fun network(context: Context, metered: Boolean) {
    val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
    val type = if (metered) ConnectivityManager.TYPE_MOBILE else ConnectivityManager.TYPE_WIFI
    connectivity.setActiveNetworkInfo(
      ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
    )
    val capabilities = ShadowNetworkCapabilities.newInstance()
    listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
      .plus(if (metered) emptyList() else listOf(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
      .forEach { shadowOf(capabilities).addCapability(it) }
    connectivity.setNetworkCapabilities(ShadowNetwork.newInstance(1), capabilities)
  }

  /** As the app's JS: the shipped schema, one statement at a time, through journalExecute. */
  fun applySchema(fileVault: ModuleHost) {
    val schema = AppHost::class.java.getResource("/journal_schema.sql")!!.readText()
    schema.split(';').filter { it.isNotBlank() }.forEach { statement ->
      await(fileVault.call("journalExecute", listOf(statement, "[]")))
    }
  }

  /** Runs the main looper, as the app's process does, until [condition] holds or time is up. */
  fun until(timeoutMs: Long = 30_000, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
      if (System.currentTimeMillis() > deadline) return false
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    return true
  }

  /** Waits for a call's promise: its value, or its rejection thrown. */
  fun <T> await(future: Future<T>, timeoutMs: Long = 30_000): T {
    if (!until(timeoutMs) { future.isDone }) throw IllegalStateException("no answer in $timeoutMs ms")
    return try {
      future.get()
    } catch (error: ExecutionException) {
      throw error.cause ?: error
    }
  }

  /** The rejection's code, or null when the call resolved. */
  fun rejection(future: Future<*>): String? =
    try {
      await(future)
      null
    } catch (error: CodedException) {
      error.code
    }

  /** Waits, at most [timeoutMs], until no upload work is enqueued, blocked or running. */
  fun awaitUploads(context: Context, timeoutMs: Long = 60_000): Boolean = until(timeoutMs) {
    WorkManager.getInstance(context).getWorkInfosByTag("solnonix-upload").get().all { it.state.isFinished }
  }
}
