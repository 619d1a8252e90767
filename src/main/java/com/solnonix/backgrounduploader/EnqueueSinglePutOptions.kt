/*
 * Record for sending a whole file in one request, with content type, MD5, network policy and
 * expiry time.
 */
package com.solnonix.backgrounduploader

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class EnqueueSinglePutOptions : Record {
  @Field val attemptId: String = ""
  @Field val filePath: String = ""
  @Field val url: String = ""
  @Field val contentMd5Base64: String = ""
  @Field val contentType: String = ""
  @Field val policy: UploadNetworkPolicyOption = UploadNetworkPolicyOption.UNMETERED_ONLY
  @Field val expiresAtEpochMs: Long = 0
}
