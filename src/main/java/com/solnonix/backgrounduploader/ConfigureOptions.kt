/*
 * Record holding a database path and owner subject, both defaulting to empty strings.
 */
package com.solnonix.backgrounduploader

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ConfigureOptions : Record {
  @Field val databasePath: String = ""
  @Field val ownerSubject: String = ""
}
