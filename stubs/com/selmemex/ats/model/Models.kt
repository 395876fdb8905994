// Part of the identity SDK stand-in (see LRAtsManager): the models that the app and dratetix/ use.
package com.selmemex.ats.model

/** The app's configuration (its id at the vendor) and whether it runs in test mode. */
class LRAtsConfiguration(val configurationId: String, val isTestMode: Boolean, val apiKey: String? = null)

/** An email address as three hex digests. */
class LREmailIdentifier(val sha1: String, val sha256: String, val md5: String)

data class Envelope(val envelope: String?)

class LRError(val message: String)

enum class SdkStatus { NOT_INITIALIZED, READY }

/** An active deal as the deals endpoint lists it, with the URL of its bloom filter file. */
data class BloomFilterResponse(val dealId: String, val dealName: String?, val url: String)

/** A deal's bloom filter as stored: where its downloaded file is. */
data class BloomFilterData(val dealId: String, val dealName: String?, val filePath: String)

/** A hashed identifier of the user that the app gave ("sha1", "sha256" or "md5"). */
data class Identifier(val type: String, val hash: String)
