package uniffi.risala

/**
 * Calls into the native library with a fresh call status, then turns an error status into the
 * exception that errorHandler lifts from the error buffer, and a panic into InternalException.
 */
internal inline fun <U, E : Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

internal fun <E : Exception> uniffiCheckCallStatus(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus,
) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // The panic message, when there is one, is a plain string in the error buffer.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/** A call whose native function declares no error type. */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
