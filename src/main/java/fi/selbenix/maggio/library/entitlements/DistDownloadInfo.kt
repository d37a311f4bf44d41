/*
 * Holds the locations and versions of an archive and its metadata, with a required decryptKey and
 * optional IVs.
 */
package fi.selbenix.maggio.library.entitlements

import java.net.URL

data class DistDownloadInfo(
    val archiveUrl: URL,
    val metadataUrl: URL,
    val variantName: String?,
    val metadataVersion: Int,
    val archiveVersion: Int,
    val iv: String?,
    val decryptKey: String,
    val dataIv: String?
)
