package com.solnonix.backgrounduploader

import expo.modules.kotlin.types.Enumerable

/** Network policy for an upload, exposed to JS by its string value. */
enum class UploadNetworkPolicyOption(
    val value: String,
) : Enumerable {
    /**
     * These strings are the JS-facing form of the policy. Changing one changes what JS sends and
     * receives.
     */
    UNMETERED_ONLY("unmetered_only"),
    ANY_NETWORK("any_network"),
    ;

    val requiresUnmetered: Boolean get() = this == UNMETERED_ONLY

    /** True only for the explicit `ANY_NETWORK` opt-in that dispatches immediately. */
    val isImmediate: Boolean get() = this == ANY_NETWORK
}
