/*
 * Record holding one attempt id, which defaults to an empty string.
 */
package com.solnonix.backgrounduploader

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class CancelAttemptOptions : Record {
  @Field val attemptId: String = ""
}
