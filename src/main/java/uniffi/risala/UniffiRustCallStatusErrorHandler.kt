/*
 * Converts a native error buffer into a Kotlin value of type E.
 */
package uniffi.risala

internal interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E;
}
