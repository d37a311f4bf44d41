/*
 * Keeps each feed's front images on disk, one file per article and size named
 * "<name>.<width>x<height>", and finds them by matching the file-name prefix in the parent
 * directory. Lookups, purges and deletions mostly run on the shared filesystem executor, so their
 * callbacks and listener notifications happen on that executor's threads. `newImageAvailable`
 * first deletes every size except the widest one, then tells the weakly held listeners. The caller
 * passes the same size-less path to `loadImage`, `storedImagePath` and `imageAvailableForSize`.
 * `purgeImagesFromFeed` drops files whose base name is not a current article uuid.
 */
package fi.selbenix.maggio.library.news

import android.graphics.BitmapFactory
import fi.selbenix.maggio.library.util.ExecutorPool
import fi.selbenix.richiekit.IntSize
import fi.selbenix.richiekit.Log
import fi.selbenix.richiekit.Mutable
import fi.selbenix.richiekit.files.SafeFileNamer
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService

class NewsFeedFrontImagesStore(private val storeDir: String) {

    interface NewsFeedFrontImagesStoreListener {
        fun imageAvailableAtPath(path: String)
    }

    private val backgroundExecutor: ExecutorService = ExecutorPool.fsExecutor

    /**
     * Weak references let listeners be collected without unregistering; cleared entries are pruned
     * after each notification.
     */
    private var listeners: MutableList<WeakReference<NewsFeedFrontImagesStoreListener>> =
        mutableListOf()

    /**
     * The lookup runs on the executor, and listeners hear the requested size-less path only if
     * some sized file exists.
     */
    fun loadImage(path: String) {
        storedImagePath(path) {
            if (it != null) {
                notifyListeners(path)
            }
        }
    }


    /**
     * Cuts the file name at its first dot, e.g. "/d/abc.800x600" becomes "/d/abc"; a name without
     * a dot is returned unchanged.
     */
    fun imagePathFromStoredPath(path: String): String {
        val pathFile = File(path)
        val dirPath = pathFile.parentFile
        val fileName = pathFile.name.split(".")[0]

        return File(dirPath, fileName).absolutePath
    }

    /**
     * Runs on the caller's thread and returns the first prefix match in `listFiles` order, e.g.
     * "/d/abc" finds "/d/abc.800x600"; it returns null when nothing matches or the directory
     * cannot be listed.
     */
    fun storedImagePath(path: String): String? {
        val pathFile = File(path)
        val dirPath = pathFile.parentFile

        dirPath.listFiles()?.forEach { imageFile ->
            if (imageFile.name.startsWith(pathFile.name)) {
                return imageFile.absolutePath
            }
        }

        return null
    }

    /**
     * Same lookup on the executor; `completion` is called once, on that executor thread, with the
     * first match or null.
     */
    fun storedImagePath(path: String, completion: (String?) -> Unit) {
        backgroundExecutor.execute {
            val pathFile = File(path)

            pathFile.parentFile.listFiles()?.forEach { imageFile ->
                if (imageFile.name.startsWith(pathFile.name)) {
                    completion(imageFile.absolutePath)
                    return@execute
                }
            }

            completion(null)
        }
    }

    /**
     * e.g. "abc" with 800x600 gives "abc.800x600".
     */
    fun appendSizeInformationToFileName(fileName: String, size: IntSize): String {
        return fileName + "." + size.width + "x" + size.height
    }

    /**
     * Layout is storeDir/<url-derived safe name>/front_images.
     */
    fun feedPath(feedUrl: String): String {
        val feedFileName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(feedUrl)
        val dir = File(storeDir)
        val feedDir = File(dir, feedFileName)
        val frontImagesPathFile = File(feedDir, "front_images")

        return frontImagesPathFile.absolutePath
    }

    fun newImageAvailable(path: String) {
        purgeSmallerVersions(path) {
            notifyListeners(path)
        }
    }

    /**
     * Reads only the image header on the calling thread; `availableSize` is written only when the
     * stored image meets both desired dimensions.
     */
    fun imageAvailableForSize(path: String, desiredSize: IntSize, availableSize: Mutable<IntSize>): Boolean {
        val storedPath = storedImagePath(path) ?: return false

        val file = File(storedPath)
        if (!file.exists()) {
            return false
        }
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // With `inJustDecodeBounds` no pixels are allocated; only `outWidth` and `outHeight`
            // are filled, and they are -1 when decoding fails, so the size check fails.
            BitmapFactory.decodeFile(file.absolutePath, options)

            val isLargeEnough = (options.outWidth >= desiredSize.width && options.outHeight >= desiredSize.height)

            if (isLargeEnough) {
                availableSize.setObject(IntSize(options.outWidth, options.outHeight))
            }

            return isLargeEnough
        } catch (exception: Exception) {
            // An unreadable image counts as not available
        }

        return false
    }

    /**
     * Keeps only files whose name before the first dot is an article uuid, so "uuid.800x600"
     * survives while the same uuid is in `articles`.
     */
    fun purgeImagesFromFeed(feedUrl: String, articles: Array<NewsArticle>) {
        backgroundExecutor.execute {
            val articleUuids = articles.map { article ->
                article.uuid().toString()
            }.toSet()

            val rootFile = File(feedPath(feedUrl))
            rootFile.listFiles()?.forEach {
                if (!articleUuids.contains(it.name.split(".")[0])) {
                    it.delete()
                }
            }
        }
    }


    /**
     * Example: with "abc.400x300" and "abc.800x600" present, the widest width is 800, so only the
     * 400 file is deleted before `function` runs on the executor.
     */
    private fun purgeSmallerVersions(path: String, function: () -> Unit) {
        backgroundExecutor.execute {
            val pathFile = File(path)
            val dirPath = pathFile.parentFile

            val fileSizesForImage = mutableListOf<File>()

            dirPath.listFiles()?.forEach { imageFile ->
                if (imageFile.name.startsWith(pathFile.name)) {
                    fileSizesForImage.add(imageFile)
                }
            }

            //Start by finding the biggest image we have
            var biggestWidth = 0

            fileSizesForImage.forEach {
                try {
                    // The width is the text between the first dot and the "x"; names that do not
                    // parse are logged and skipped.
                    val width = it.name.split(".")[1].split("x")[0].toInt()

                    if (width > biggestWidth) {
                        biggestWidth = width
                    }
                } catch (e: Exception) {
                    Log.warn("Image file not following the right naming")
                }
            }

            fileSizesForImage.forEach {
                if (!it.name.contains(".${biggestWidth}x")) {
                    it.delete()
                }
            }

            function()
        }
    }

    @Synchronized
    fun addListener(listener: NewsFeedFrontImagesStoreListener) {
        for (storedListener in listeners) {
            // `==` compares with `equals`, so adding the same listener twice keeps one entry.
            if (storedListener.get() == listener) {
                return
            }
        }
        listeners.add(WeakReference(listener))
    }

    @Synchronized
    private fun notifyListeners(path: String) {
        for (storedListener in listeners) {
            val listener = storedListener.get()
            listener?.imageAvailableAtPath(path)
        }

        listeners = listeners.filter { it.get() != null }.toMutableList()
    }

}
