/*
 * Options record for configure; both fields default empty, which configure rejects as
 * invalid_state.
 */
package com.solnonix.filevault

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class ConfigureOptions : Record {
  @Field
  val databasePath: String = ""

  @Field
  val ownerSubject: String = ""
}
