/*
 * Two shared single-thread executors, so tasks on each run one at a time in submission order.
 */
package fi.selbenix.maggio.library.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ExecutorPool {
    val cpuExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    val fsExecutor: ExecutorService = Executors.newSingleThreadExecutor()
}
