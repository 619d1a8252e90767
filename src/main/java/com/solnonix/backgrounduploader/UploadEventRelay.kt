package com.solnonix.backgrounduploader

/**
 * Process-global relay that forwards upload event envelopes to the
 * currently attached listener.
 *
 * When no listener is attached every emit is dropped silently.
 */
internal object UploadEventRelay {
    @Volatile
    private var listener: ((Map<String, Any?>) -> Unit)? = null

    /**
     * Replaces any listener already attached; only one receives events at a time.
     */
    fun attach(newListener: (Map<String, Any?>) -> Unit) {
        listener = newListener
    }

    fun detach() {
        listener = null
    }

    fun emit(envelope: Map<String, Any?>) {
        // Capture into a local so a concurrent detach() can't race the
        // null-check between read and invoke.
        listener?.invoke(envelope)
    }
}
