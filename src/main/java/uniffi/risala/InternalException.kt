/*
 * Unchecked exception that carries only a message string, with no cause or extra fields.
 */
package uniffi.risala

class InternalException(message: String) : kotlin.Exception(message)
