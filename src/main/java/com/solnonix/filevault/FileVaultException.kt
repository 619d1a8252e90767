package com.solnonix.filevault

/**
 * A classified failure: the wire error code (also the exception message),
 * the operation it happened in, and a diagnostic text.
 */
internal class FileVaultException(
  val errorCode: FileVaultErrorCode,
  val operation: FileVaultOperation,
  val diagnostic: String,
) : Exception(errorCode.wireValue)
