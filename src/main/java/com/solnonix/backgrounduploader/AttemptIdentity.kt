/*
 * Pairs an optional asset id with a required session id.
 */
package com.solnonix.backgrounduploader

data class AttemptIdentity(val assetId: String?, val sessionId: String)
