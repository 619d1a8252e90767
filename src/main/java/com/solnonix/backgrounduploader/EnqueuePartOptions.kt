/*
 * Record describing one part upload: a file byte range sent to a URL, with its MD5, network policy
 * and expiry.
 */
package com.solnonix.backgrounduploader

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class EnqueuePartOptions : Record {
  @Field val attemptId: String = ""
  @Field val partNumber: Int = 0
  @Field val byteOffset: Long = 0
  @Field val byteLength: Long = 0
  @Field val filePath: String = ""
  @Field val url: String = ""
  @Field val contentMd5Base64: String = ""
  /**
   * Unmetered-only applies when the caller gives no policy.
   */
  @Field val policy: UploadNetworkPolicyOption = UploadNetworkPolicyOption.UNMETERED_ONLY
  @Field val expiresAtEpochMs: Long = 0
}
