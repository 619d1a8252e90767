package com.lantaren.example

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * The Android host's file syscalls, done for real on the JVM. Robolectric leaves libcore's rename,
 * remove, fsync and close as no-ops, stats a missing path as an empty file and cannot open a
 * directory; FileVault's sealing needs them as a device has them. Registered for every Robolectric
 * run in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class RealFileSyscalls : ShadowLinux() {
  @Implementation
  override fun stat(path: String): StructStat {
    if (!File(path).exists()) throw ErrnoException("stat", OsConstants.ENOENT)
    return super.stat(path)
  }

  @Implementation
  override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
    if (File(path).isDirectory) FileDescriptor().also { directories[it] = path } else super.open(path, flags, mode)

  @Implementation
  fun fsync(descriptor: FileDescriptor) {
    directories[descriptor]?.let { directory -> FileChannel.open(Paths.get(directory)).use { it.force(true) } }
  }

  @Implementation
  fun close(descriptor: FileDescriptor) {
    directories.remove(descriptor)
  }

  @Implementation
  fun rename(from: String, to: String) = syscall("rename") {
    Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.ATOMIC_MOVE)
  }

  @Implementation
  fun remove(path: String) = syscall("remove") { Files.delete(Paths.get(path)) }

  private fun syscall(name: String, body: () -> Unit) {
    try {
      body()
    } catch (error: NoSuchFileException) {
      throw ErrnoException(name, OsConstants.ENOENT)
    } catch (error: IOException) {
      throw ErrnoException(name, OsConstants.EIO)
    }
  }

  private companion object {
    val directories = ConcurrentHashMap<FileDescriptor, String>()
  }
}
