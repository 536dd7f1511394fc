package uniffi.risala

/**
 * Placeholder object signalling the absence of a pointer.
 */
object NoPointer
