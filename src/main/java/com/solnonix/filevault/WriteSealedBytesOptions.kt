/*
 * Expo record with path and base64 string fields, each empty by default.
 */
package com.solnonix.filevault

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class WriteSealedBytesOptions : Record {
    @Field val path: String = ""
    @Field val base64: String = ""
}
