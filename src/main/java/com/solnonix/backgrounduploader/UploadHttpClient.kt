package com.solnonix.backgrounduploader

import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * Singleton [OkHttpClient] for the upload engine.
 *
 * Write and call timeouts are disabled, the read timeout is 60 seconds,
 * and connection retries are on.
 */
internal object UploadHttpClient {
    /**
     * Built on first access; every caller shares one connection pool and dispatcher.
     */
    val client: OkHttpClient by lazy {
        // A zero write or call timeout means no limit, so a long upload is bounded only by connect
        // and read timeouts.
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .dispatcher(
                Dispatcher().apply {
                    // At most two concurrent requests, overall and per host.
                    maxRequests = UploaderConstants.MAX_CONCURRENT_UPLOADS
                    maxRequestsPerHost = UploaderConstants.MAX_CONCURRENT_UPLOADS
                },
            )
            .build()
    }
}
