/*
 * Mutable data holder of six strings and a Boolean; the empty companion object lets extensions
 * attach to the type itself.
 */
package uniffi.risala

data class IncomingMessage (
    var `fromDevice`: kotlin.String, 
    var `fromUser`: kotlin.String, 
    var `tifinagh`: kotlin.String, 
    var `ciphertext`: kotlin.String, 
    var `plaintext`: kotlin.String, 
    var `sync`: kotlin.Boolean, 
    var `attachmentJson`: kotlin.String
) {
    companion object
}
