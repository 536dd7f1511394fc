package uniffi.risala

/**
 * An error reported by the native library, carrying its message.
 */
class FfiException(message: String) : kotlin.Exception(message) {
    /** Lifts the exception from the error buffer: the message as a serialized string. */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<FfiException> {
        override fun lift(error_buf: RustBuffer.ByValue): FfiException =
            FfiException(FfiConverterString.liftFromRustBuffer(error_buf))
    }
}
