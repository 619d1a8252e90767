/*
 * Immutable value pairing a file's path and filename with byteLength and sha256Hex.
 */
package com.solnonix.filevault

data class SealedFile(
    val path: String,
    val filename: String,
    val byteLength: Long,
    val sha256Hex: String
)
