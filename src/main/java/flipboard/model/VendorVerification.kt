package flipboard.model

/**
 * A vendor's verification script for an ad: its URL, the vendor key and optional parameters it is
 * run with, and the vendor's name.
 */
data class VendorVerification(
    val verificationParameters: String?,
    val url: String?,
    val vendorKey: String?,
    val vendor: String?,
)
