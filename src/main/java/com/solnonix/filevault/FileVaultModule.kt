package com.solnonix.filevault

private const val MODULE_NAME = "file-vault"
private const val EVENT_FILE_SEALED = "file_sealed"
private const val EVENT_ERROR = "error"
/**
 * Matches the session FileSealer.identity returns for unrecognized filenames.
 */
private const val UNKNOWN_SESSION_ID = "unknown"
private const val TAG = "FileVault"
