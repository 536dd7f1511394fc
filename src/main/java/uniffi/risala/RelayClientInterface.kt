/*
 * Declares the operations that RelayClient implements; RelayClient forwards each one to its native
 * object through callWithPointer, so any call made after the client is destroyed throws
 * IllegalStateException.
 */
package uniffi.risala

public interface RelayClientInterface {
    
    fun `createSmsInvite`(`phone`: kotlin.String?): kotlin.String
    
    fun `deviceId`(): kotlin.String
    
    fun `downloadAttachment`(`manifestJson`: kotlin.String): kotlin.ByteArray
    
    /**
     * Returns nothing, so in RelayClient a failure shows up only as a thrown FfiException.
     */
    fun `enroll`(`username`: kotlin.String, `password`: kotlin.String, `device`: kotlin.String)
    
    fun `listUsers`(): List<kotlin.String>
    
    fun `poll`(): List<IncomingMessage>
    
    fun `registerAndEnroll`(`invite`: kotlin.String, `username`: kotlin.String, `password`: kotlin.String, `device`: kotlin.String)
    
    fun `resume`(): kotlin.String
    
    fun `safetyNumber`(`username`: kotlin.String): kotlin.String
    
    fun `sendFile`(`to`: kotlin.String, `path`: kotlin.String): SentInfo
    
    fun `sendText`(`to`: kotlin.String, `text`: kotlin.String): SentInfo
    
    companion object
}
