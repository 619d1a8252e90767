/*
 * Derives name-based version 5 UUID strings from a fixed namespace, so equal inputs always give
 * equal ids.
 */
package com.solnonix.backgrounduploader

import java.security.MessageDigest

object DeterministicUuid {
  private val NAMESPACE = byteArrayOf(
    0xb9.toByte(), 0xc1.toByte(), 0xf7.toByte(), 0xa2.toByte(), 0x3d.toByte(), 0x64.toByte(), 0x4f.toByte(), 0x0e,
    0x9c.toByte(), 0x8b.toByte(), 0x2a.toByte(), 0x5e.toByte(), 0x6d.toByte(), 0x17.toByte(), 0xf4.toByte(), 0x30
  )

  fun v5(name: String): String {
    val digest = MessageDigest.getInstance("SHA-1")
    digest.update(NAMESPACE)
    digest.update(name.toByteArray(Charsets.UTF_8))
    // SHA-1 yields 20 bytes, and only the first 16 form the UUID.
    val bytes = digest.digest().copyOf(16)
    // The top nibble of byte 6 becomes 5 for the version, and byte 8 gets the variant bits 10.
    bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x50).toByte()
    bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
    val hex = StringBuilder(32)
    for (byte in bytes) hex.append("%02x".format(byte))
    return listOf(hex.substring(0, 8), hex.substring(8, 12), hex.substring(12, 16), hex.substring(16, 20), hex.substring(20, 32)).joinToString("-")
  }

  /**
   * The same type, attempt, part and run token always reproduce the same event id.
   */
  fun eventId(type: UploadEventType, attemptId: String, partNumber: Int, runToken: String): String =
    v5("${UploaderConstants.MODULE_NAME}:${type.type}:$attemptId:$partNumber:$runToken")
}
