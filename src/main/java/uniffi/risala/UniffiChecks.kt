package uniffi.risala

internal fun findLibraryName(componentName: String): String = componentName

/** The binding and the library must speak the same contract version. */
internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    val bindingsContractVersion = 26
    val scaffoldingContractVersion = lib.ffi_risala_ffi_uniffi_contract_version()
    if (bindingsContractVersion != scaffoldingContractVersion) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/** Each function the binding calls must have the checksum of the signature it was generated for. */
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    val checks = listOf(
        lib.uniffi_risala_ffi_checksum_constructor_deviceidentity_from_pickle() to 40213,
        lib.uniffi_risala_ffi_checksum_constructor_deviceidentity_new() to 5770,
        lib.uniffi_risala_ffi_checksum_constructor_relayclient_new() to 31044,
        lib.uniffi_risala_ffi_checksum_method_deviceidentity_curve25519_b64() to 12087,
        lib.uniffi_risala_ffi_checksum_method_deviceidentity_ed25519_b64() to 49150,
        lib.uniffi_risala_ffi_checksum_method_deviceidentity_make_otk_upload_json() to 21911,
        lib.uniffi_risala_ffi_checksum_method_deviceidentity_to_pickle() to 60402,
        lib.uniffi_risala_ffi_checksum_method_relayclient_create_sms_invite() to 3359,
        lib.uniffi_risala_ffi_checksum_method_relayclient_device_id() to 17421,
        lib.uniffi_risala_ffi_checksum_method_relayclient_download_attachment() to 28605,
        lib.uniffi_risala_ffi_checksum_method_relayclient_enroll() to 45210,
        lib.uniffi_risala_ffi_checksum_method_relayclient_list_users() to 9876,
        lib.uniffi_risala_ffi_checksum_method_relayclient_poll() to 63011,
        lib.uniffi_risala_ffi_checksum_method_relayclient_register_and_enroll() to 14444,
        lib.uniffi_risala_ffi_checksum_method_relayclient_resume() to 38219,
        lib.uniffi_risala_ffi_checksum_method_relayclient_safety_number() to 51003,
        lib.uniffi_risala_ffi_checksum_method_relayclient_send_file() to 26620,
        lib.uniffi_risala_ffi_checksum_method_relayclient_send_text() to 7331,
    )
    if (checks.any { (actual, expected) -> actual != expected.toShort() }) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}
