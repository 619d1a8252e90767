/*
 * Exposes nanoseconds elapsed since boot as text and wall-clock epoch milliseconds.
 */
package com.solnonix.backgrounduploader

import android.os.SystemClock

object MonotonicClock {
  fun nowNanosString(): String = SystemClock.elapsedRealtimeNanos().toString()
  fun nowEpochMs(): Long = System.currentTimeMillis()
}
