package com.solnonix.backgrounduploader

import expo.modules.kotlin.exception.CodedException

/** A coded module error; the `code` becomes the JS rejection code. */
internal class UploaderException(code: UploaderErrorCode, reason: UploadFailureReason) :
    CodedException(code.code, "${code.code}:${reason.reason}", null)
