/*
 * Static files served by StaticFileCache, with optional bundled fallback and request parameters.
 */
package flipboard.service

internal enum class StaticFileInfo(
    val filename: String,
    val bundledAssetPath: String?,
    val extraParams: Map<String?, Any?>?,
) {
    /**
     * No bundled asset, so without a cached file a failed fetch yields NoFileBytes.
     */
    CONTENT_GUIDE("contentGuide.json", null, mapOf("tv" to 1)),
}
