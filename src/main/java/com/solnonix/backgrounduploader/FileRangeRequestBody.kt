/*
 * Streams one byte range of a file as an OkHttp request body, reading through a fixed buffer
 * rather than loading the range into memory.
 */
package com.solnonix.backgrounduploader

import java.io.IOException
import java.io.RandomAccessFile

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

class FileRangeRequestBody(
  private val filePath: String,
  private val byteOffset: Long,
  private val byteLength: Long,
  private val mediaType: MediaType?,
) : RequestBody() {
  override fun contentType(): MediaType? = mediaType

  override fun contentLength(): Long = byteLength

  /**
   * Each writeTo reopens the file and seeks again, so OkHttp may resend the body on retries.
   */
  override fun isOneShot(): Boolean = false

  override fun writeTo(sink: BufferedSink) {
    RandomAccessFile(filePath, "r").use { input ->
      input.seek(byteOffset)
      val buffer = ByteArray(UploaderConstants.STREAM_BUFFER_BYTES)
      var remaining = byteLength
      while (remaining > 0) {
        val read = input.read(buffer, 0, remaining.coerceAtMost(buffer.size.toLong()).toInt())
        // A file shorter than offset plus length fails the write instead of sending a short body.
        if (read <= 0) throw IOException("range_unavailable")
        sink.write(buffer, 0, read)
        remaining -= read
      }
      sink.flush()
    }
  }
}
