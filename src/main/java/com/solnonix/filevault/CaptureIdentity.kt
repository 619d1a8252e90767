package com.solnonix.filevault

/**
 * Session and asset identity taken from a sealed filename; see
 * [FileSealer.identity]. Filenames that do not match yield the unknown
 * session and no asset.
 */
internal data class CaptureIdentity(val sessionId: String, val assetId: String?)
