package fi.selbenix.maggio.library.news.asset

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * An InputStream that proxies another InputStream that can be set at a later time.
 * This can be used to return an InputStream when the file that will be read doesn't exist yet.
 */
class BlockingFileInputStream : InputStream() {
    private var bufferedInputStream: BufferedInputStream? = null

    /**
     * Released once, by fileIsOnDisk; reads wait on it only while no stream has been set.
     */
    private val latch = CountDownLatch(1)

    private var closed = false

    @Synchronized
    fun fileIsOnDisk(file: File) {
        if (closed) return
        val inputStream = FileInputStream(file)
        // Assigned before the latch is released, so a reader woken by await sees the stream.
        bufferedInputStream = BufferedInputStream(inputStream)
        if (latch.count > 0) {
            latch.countDown()
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        super.close()
        bufferedInputStream?.close()
    }

    /**
     * InputStream methods
     */

    override fun read(b: ByteArray?, off: Int, len: Int): Int {
        if (bufferedInputStream == null) {
            // Waits at most 60 seconds. If the file never arrives, the read returns -1 (end of
            // stream) instead of blocking forever.
            latch.await(60, TimeUnit.SECONDS)
        }
        return bufferedInputStream?.read(b, off, len) ?: -1
    }

    override fun read(): Int {
        if (bufferedInputStream == null) {
            latch.await(60, TimeUnit.SECONDS)
        }
        return bufferedInputStream?.read() ?: -1
    }

    override fun read(b: ByteArray?): Int {
        if (bufferedInputStream == null) {
            latch.await(60, TimeUnit.SECONDS)
        }
        return bufferedInputStream?.read(b) ?: -1
    }
}
