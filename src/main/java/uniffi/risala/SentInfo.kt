package uniffi.risala

/**
 * The sealed form of a sent message: its Tifinagh rendering and the ciphertext.
 */
data class SentInfo (
    var `tifinagh`: kotlin.String,
    var `ciphertext`: kotlin.String
) {
    companion object
}
