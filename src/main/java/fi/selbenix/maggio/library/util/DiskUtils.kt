/*
 * Reports total, free and used space in whole megabytes for either the system root partition or
 * external storage, reading fresh StatFs figures on each call.
 */
package fi.selbenix.maggio.library.util

import android.os.Environment
import android.os.StatFs

object DiskUtils {
    private val MEGABYTE: Long = 1024 * 1024

    fun totalSpace(sdCard: Boolean = false): Int {
        val stats = getStats(sdCard)
        // Multiplies in Long before dividing to avoid Int overflow; e.g. 1,000,000 blocks of 4096
        // bytes give 3906 MB.
        return (stats.blockCount.toLong() * stats.blockSize / MEGABYTE).toInt()
    }

    fun freeSpace(sdCard: Boolean = false): Int {
        val stats = getStats(sdCard)

        return (stats.availableBlocks.toLong() * stats.blockSize / MEGABYTE).toInt()
    }

    fun usedSpace(sdCard: Boolean = false): Int {
        val stats = getStats(sdCard)

        return ((stats.blockCount.toLong() * stats.blockSize - stats.availableBlocks.toLong() * stats.blockSize) / MEGABYTE).toInt()
    }

    private fun getStats(sdCard: Boolean): StatFs {
        val path = if (sdCard) {
            Environment.getExternalStorageDirectory().absolutePath
        } else {
            Environment.getRootDirectory().absolutePath
        }

        return StatFs(path)
    }
}
