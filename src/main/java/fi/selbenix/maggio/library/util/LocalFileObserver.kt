package fi.selbenix.maggio.library.util

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

// Polls every 100 ms until the file exists, then runs completion on callbackExecutor, unless stop has been called.
class LocalFileObserver(private val filePath: String, private val executor: ScheduledExecutorService, private val callbackExecutor: Executor, private val completion: (() -> Unit)) {

    @Volatile private var stopped = false

    /**
     * Checks on construction; if the file already exists, completion is queued at once.
     */
    init {
        checkFile()
    }

    fun stop() {
        stopped = true
    }

    private fun checkFile() {
        if (File(filePath).exists()) {
            callbackExecutor.execute {
                if (!stopped) completion()
            }
        } else if (!stopped) {
            // There is no timeout: polling continues until the file appears or stop is called.
            executor.schedule(Runnable { checkFile() }, 100, TimeUnit.MILLISECONDS)
        }
    }
}
