package com.solnonix.filevault

/** Operation tags reported with a failure, serialized as wire values. */
enum class FileVaultOperation(val wireValue: String) {
  /**
   * Wire values are snake_case; renaming one changes what callers receive.
   */
  SEAL_FILE("seal_file"),
  HASH_FILE("hash_file"),
  WRITE_SEALED_BYTES("write_sealed_bytes"),
  STAT_FILE("stat_file"),
  DELETE_FILE("delete_file"),
  GET_DIRECTORIES("get_directories"),
  CONFIGURE("configure"),
  JOURNAL_APPEND("journal_append"),
}
