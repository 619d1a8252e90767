package com.solnonix.filevault

/**
 * Machine-readable failure classes, serialized as snake_case wire
 * values.
 */
enum class FileVaultErrorCode(val wireValue: String) {
    /**
   * Generic filesystem failure not attributable to storage
   * exhaustion.
   */
  IO_FAILURE("io_failure"),
    /** No space left on device (ENOSPC/EDQUOT) detected during the operation. */
  STORAGE_FULL("storage_full"),
    /**
   * Invalid argument, missing files, or an existing sealed file
   * that may not be replaced.
   */
  INVALID_STATE("invalid_state"),
    /** Database failure. */
  DATABASE_FAILURE("database_failure"),
    /**
   * A failure whose exception class is neither I/O nor errno related.
   */
  INTERNAL("internal")
}
