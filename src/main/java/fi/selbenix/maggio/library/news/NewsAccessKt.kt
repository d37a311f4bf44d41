/*
 * Loader id that NewsAccess passes to its LatestIssuesLoader.
 */
@file:JvmName("NewsAccessKt")

package fi.selbenix.maggio.library.news

internal const val LOADER_ID = 1002
