/*
 * Expo record carrying one path argument, empty by default.
 */
package com.solnonix.filevault

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class PathOptions : Record {
    @Field val path: String = ""
}
