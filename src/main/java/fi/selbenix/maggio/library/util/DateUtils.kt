/*
 * Converts seconds or days to milliseconds, e.g. days(2) gives 172800000.
 */
@file:JvmName("DateUtilsKt")

package fi.selbenix.maggio.library.util

fun seconds(seconds: Long): Long = seconds * 1000

fun days(days: Long): Long = days * 86400000L
