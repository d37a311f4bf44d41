@file:JvmName("FileExtensionsKt")

package fi.selbenix.maggio.library.util

import java.io.File

/** Builds a file URL from the scheme and path of the file's URI. */
fun File.toFileUrl(): String = toURI().let { "${it.scheme}://${it.path}" }
