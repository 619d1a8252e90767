package com.solnonix.filevault

import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Base64
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID

/**
 * File operations for captured audio: writing raw bytes to a temporary
 * path, sealing (file fsync, rename, directory fsync), hashing, stat and
 * delete.
 *
 * Every operation maps a caught failure to exactly one FileVaultException.
 */
internal object FileSealer {
  const val CAPTURE_DIRECTORY_NAME = "capture"
  const val TEMPORARY_SUFFIX = ".tmp"
  /**
   * 1 shl 20 = 1,048,576 bytes read per chunk while hashing.
   */
  private const val CHUNK_SIZE = 1 shl 20
  private const val HEX_DIGITS = "0123456789abcdef"

  /**
   * `{filesDir}/capture`, created if it does not exist yet.
   *
   * @throws FileVaultException io_failure if the directory cannot be
   *   created.
   */
  fun captureDirectory(filesDir: File): File {
    val directory = File(filesDir, CAPTURE_DIRECTORY_NAME)
    // mkdirs returns false if another caller created the directory meanwhile, so the directory is
    // checked again before failing.
    if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
      throw FileVaultException(
          FileVaultErrorCode.IO_FAILURE,
          FileVaultOperation.GET_DIRECTORIES,
          "mkdirs failed for ${directory.absolutePath}",
      )
    }
    return directory
  }

  /**
   * Seals a `.tmp` file under its final name (the same path without the
   * suffix): the file is fsynced, renamed, the parent directory is fsynced,
   * and the sealed file is hashed.
   *
   * If the temporary file is gone but the sealed file exists, the sealed
   * file is hashed as is, so repeating the call on the same path succeeds.
   *
   * @param temporaryPath the `.tmp` path.
   * @param allowOverwrite whether an existing sealed file may be replaced.
   * @throws FileVaultException invalid_state for a bad path, missing files or
   *   a sealed file that may not be replaced; other failures as in [wrap].
   */
  fun seal(temporaryPath: String, operation: FileVaultOperation, allowOverwrite: Boolean): SealedFile {
    if (!temporaryPath.endsWith(TEMPORARY_SUFFIX)) {
      throw FileVaultException(FileVaultErrorCode.INVALID_STATE, operation, "path does not end in $TEMPORARY_SUFFIX")
    }
    // For example, "/files/capture/a.wav.tmp" seals to "/files/capture/a.wav".
    val sealedPath = temporaryPath.dropLast(TEMPORARY_SUFFIX.length)
    val temporary = File(temporaryPath)
    val sealed = File(sealedPath)
    val sealedFilename = sealed.name
    // A path that is only the suffix, ".tmp", leaves an empty sealed name.
    if (sealedFilename.isEmpty()) {
      throw FileVaultException(FileVaultErrorCode.INVALID_STATE, operation, "empty sealed filename")
    }
    if (!temporary.isFile) {
      if (sealed.isFile) {
        // Already sealed by an earlier call: hash the final file itself;
        // nothing to fsync or rename again.
        val (sizeBytes, sha256) = hash(sealedPath, operation)
        return SealedFile(sealedPath, sealedFilename, sizeBytes, sha256)
      }
      throw FileVaultException(
          FileVaultErrorCode.INVALID_STATE,
          operation,
          "neither temporary nor sealed file exists",
      )
    }
    // An existing sealed file is replaced only when the caller allows it.
    if (sealed.exists() && !allowOverwrite) {
      throw FileVaultException(FileVaultErrorCode.INVALID_STATE, operation, "sealed file already exists")
    }
    flushFile(temporary, operation)
    // The contents are durable before the sealed name appears, and the
    // directory is flushed afterwards so the rename itself survives a crash.
    atomicRename(temporaryPath, sealedPath, operation)
    // parentFile is null for a bare relative name; the directory flush is then skipped.
    flushDirectory(sealed.parentFile, operation)
    val (sizeBytes, sha256) = hash(sealedPath, operation)
    return SealedFile(sealedPath, sealedFilename, sizeBytes, sha256)
  }

  /** Streams the whole file through SHA-256; returns the byte count and the hex digest. */
  fun hash(path: String, operation: FileVaultOperation): Pair<Long, String> {
    val digest = MessageDigest.getInstance("SHA-256")
    var sizeBytes = 0L
    try {
      FileInputStream(path).use { input ->
        val buffer = ByteArray(CHUNK_SIZE)
        while (true) {
          val read = input.read(buffer)
          // read returns -1 at end of stream, and 0 cannot occur with a non-empty buffer, so
          // either ends the loop.
          if (read <= 0) break
          digest.update(buffer, 0, read)
          sizeBytes += read
        }
      }
    } catch (error: Throwable) {
      throw wrap(error, operation, "read for hash")
    }
    // An empty file yields size 0 with the digest of empty input.
    return sizeBytes to digest.digest().toHexString()
  }

  /** Renames `from` to `to` in one step; an existing `to` is replaced. */
  private fun atomicRename(from: String, to: String, operation: FileVaultOperation) {
    try {
      Os.rename(from, to)
    } catch (error: ErrnoException) {
      throw wrap(error, operation, "rename")
    }
  }

  /**
   * Flushes already-written bytes to stable storage before the file's
   * visible name changes, so data and final name are never reordered.
   */
  private fun flushFile(file: File, operation: FileVaultOperation) {
    try {
      // Mode "rw" would create a missing file; seal calls this only after confirming a regular
      // file exists.
      RandomAccessFile(file, "rw").use { it.fd.sync() }
    } catch (error: Throwable) {
      throw wrap(error, operation, "fsync")
    }
  }

  /**
   * Flushes the directory entry table so the rename itself survives a
   * crash, not just the file contents.
   */
  private fun flushDirectory(directory: File?, operation: FileVaultOperation) {
    if (directory == null) return
    var descriptor: FileDescriptor? = null
    try {
      descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
      Os.fsync(descriptor)
    } catch (error: Throwable) {
      throw wrap(error, operation, "directory fsync")
    } finally {
      // A close failure is ignored so it never replaces the fsync outcome or the exception already
      // being thrown.
      descriptor?.let {
        try {
          Os.close(it)
        } catch (ignored: ErrnoException) {
        }
      }
    }
  }

  /**
   * Decodes base64 data and writes the bytes to `temporaryPath`, creating
   * the parent directory if needed. The file is not sealed here.
   *
   * @throws FileVaultException invalid_state for invalid base64; other
   *   failures as in [wrap].
   */
  fun write(base64: String, temporaryPath: String) {
    val operation = FileVaultOperation.WRITE_SEALED_BYTES
    val bytes =
        try {
          // Base64.decode throws IllegalArgumentException for malformed input such as bad padding.
          Base64.decode(base64, Base64.DEFAULT)
        } catch (error: IllegalArgumentException) {
          throw FileVaultException(FileVaultErrorCode.INVALID_STATE, operation, "invalid base64")
        }
    val temporary = File(temporaryPath)
    temporary.parentFile?.let { parent ->
      if (!parent.isDirectory && !parent.mkdirs() && !parent.isDirectory) {
        throw FileVaultException(
            FileVaultErrorCode.IO_FAILURE,
            operation,
            "mkdirs failed for ${parent.absolutePath}",
        )
      }
    }
    try {
      // FileOutputStream truncates an existing temporary file, so a repeated write replaces the
      // earlier bytes. Nothing is fsynced here; seal does that.
      FileOutputStream(temporary).use { it.write(bytes) }
    } catch (error: Throwable) {
      throw wrap(error, operation, "write")
    }
  }

  /**
   * Reports whether `path` exists and its size; a missing path yields
   * `false to 0`.
   *
   * @throws FileVaultException io_failure for a non-regular file, or failures
   *   other than absence.
   */
  fun stat(path: String): Pair<Boolean, Long> {
    val status =
        try {
          Os.stat(path)
        } catch (error: ErrnoException) {
          // This return leaves stat itself, so a missing path never reaches the regular-file
          // check.
          if (error.errno == OsConstants.ENOENT) return false to 0L
          throw FileVaultException(FileVaultErrorCode.IO_FAILURE, FileVaultOperation.STAT_FILE, "stat failed")
        }
    // Directories, sockets and other non-regular entries are rejected even though they exist.
    if (!OsConstants.S_ISREG(status.st_mode)) {
      throw FileVaultException(FileVaultErrorCode.IO_FAILURE, FileVaultOperation.STAT_FILE, "not a regular file")
    }
    return true to status.st_size
  }

  /** Idempotent by absence: deleting a missing file is not an error. */
  fun delete(path: String) {
    try {
      Os.remove(path)
    } catch (error: ErrnoException) {
      if (error.errno != OsConstants.ENOENT) {
        throw FileVaultException(FileVaultErrorCode.IO_FAILURE, FileVaultOperation.DELETE_FILE, "delete failed for $path")
      }
    }
  }

  /**
   * Derives the identity from a filename whose stem (before the last `.`)
   * has exactly four underscore-separated, non-empty parts, the first two
   * being UUIDs: the first is the session ID, the second the asset ID. Any
   * other filename yields the unknown session and no asset.
   */
  fun identity(filename: String): CaptureIdentity {
    // Only the last extension is removed: "s_a_x_y.tmp.wav" keeps "s_a_x_y.tmp" as its stem, and a
    // name with no dot is used whole.
    val stem = filename.substringBeforeLast('.', filename)
    // UUIDs contain hyphens, never underscores, so each UUID stays in one part.
    val parts = stem.split('_')
    if (parts.size != 4 ||
        !parts[0].isUuid() || !parts[1].isUuid() ||
        parts[2].isEmpty() || parts[3].isEmpty()
    ) {
      return CaptureIdentity("unknown", null)
    }
    return CaptureIdentity(parts[0], parts[1])
  }

  /** Android elapsed-realtime monotonic clock, nanoseconds. */
  fun monotonicNanoseconds(): Long = SystemClock.elapsedRealtimeNanos()

  private fun String.isUuid(): Boolean {
    // UUID.fromString also accepts shorter forms with unpadded groups; requiring 36 characters
    // rejects them.
    if (length != 36) return false
    return try {
      UUID.fromString(this)
      true
    } catch (error: IllegalArgumentException) {
      false
    }
  }

  /**
   * Maps any failure to FileVault's error taxonomy; a [FileVaultException]
   * passes through unchanged so it is never reclassified.
   *
   * Out-of-space failures become `storage_full`, other I/O and errno
   * failures `io_failure`, anything else `internal`. The diagnostic holds
   * the step, the exception class and its message.
   */
  private fun wrap(error: Throwable, operation: FileVaultOperation, what: String): FileVaultException {
    // Operations call wrap on every caught Throwable, so a FileVaultException thrown inside a try
    // keeps its original code.
    if (error is FileVaultException) return error
    val code = when {
      // Checked before the class tests, so an IOException that reports ENOSPC becomes storage_full
      // rather than io_failure.
      error.isOutOfSpace() -> FileVaultErrorCode.STORAGE_FULL
      error is IOException -> FileVaultErrorCode.IO_FAILURE
      error is ErrnoException -> FileVaultErrorCode.IO_FAILURE
      else -> FileVaultErrorCode.INTERNAL
    }
    return FileVaultException(code, operation, "$what: ${error.javaClass.simpleName}: ${error.message}")
  }

  /** ENOSPC/EDQUOT from the errno, or else from the exception message. */
  private fun Throwable.isOutOfSpace(): Boolean {
    if (this is ErrnoException) {
      return errno == OsConstants.ENOSPC || errno == OsConstants.EDQUOT
    }
    val message = message ?: return false
    // Covers exceptions that carry the errno only as text, for example an IOException whose
    // message names ENOSPC.
    return message.contains("ENOSPC") || message.contains("EDQUOT")
  }

  private fun ByteArray.toHexString(): String {
    val hex = StringBuilder(size * 2)
    for (byte in this) {
      // shr sign-extends negative bytes; the mask keeps 0..15. For example byte -85 (0xAB) becomes
      // "ab".
      hex.append(HEX_DIGITS[(byte.toInt() shr 4) and 0xF])
      hex.append(HEX_DIGITS[byte.toInt() and 0xF])
    }
    return hex.toString()
  }
}
