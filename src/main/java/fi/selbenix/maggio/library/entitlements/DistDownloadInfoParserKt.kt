/*
 * Declares two file-private minimum version constants, both set to 1.
 */
@file:JvmName("DistDownloadInfoParserKt")

package fi.selbenix.maggio.library.entitlements

private const val ISSUE_ARCHIVE_MINIMUM_VERSION = 1
private const val ISSUE_METADATA_MINIMUM_VERSION = 1
