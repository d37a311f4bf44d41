/*
 * Holds private directory-name constants matching the names DataStorage builds paths with.
 */
@file:JvmName("DataStorageKt")

package fi.selbenix.maggio.library.util

private const val ISSUES_DIR_NAME = "issues"

private const val NEWS_FOLDER_NAME = "maggionews2"
