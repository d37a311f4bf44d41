/*
 * Serves files from a downloaded asset directory: images as drawables, raw bytes, files, paths and
 * fonts. Each lookup resolves a name against assetsDir and returns null when the file is absent.
 * Image lookups go through loadImageFile, which prefers a density-suffixed variant matched to
 * displayDpiScale over the plain name. The callback form of getDrawable runs the same synchronous
 * load on backgroundExecutor and hands the result to mainThreadExecutor.
 */
package fi.selbenix.maggio.library.assetpacks

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics

import fi.selbenix.richiekit.Helpers

import java.io.File
import java.util.concurrent.Executor

import kotlin.math.ceil

import org.apache.commons.io.FilenameUtils

class AssetPack(
    val assetsDir: String,
    private val drawableTargetDensity: DisplayMetrics,
    private val displayDpiScale: Float,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) {

    /**
     * Returns null when neither variant exists, and Drawable.createFromPath can also return null
     * for an undecodable file. Bitmaps get drawableTargetDensity so they scale to the display
     * rather than to their own density.
     */
    fun getDrawable(fileName: String): Drawable? {
        val file = loadImageFile(fileName)
        if (!file.exists()) {
            return null
        }
        val drawable = Drawable.createFromPath(file.path)
        if (drawable is BitmapDrawable) {
            drawable.setTargetDensity(drawableTargetDensity)
        }
        return drawable
    }

    /**
     * The completion is posted through mainThreadExecutor even when the file is missing and the
     * result is null.
     */
    fun getDrawable(fileName: String, completion: (Drawable?) -> Unit) {
        backgroundExecutor.execute {
            val drawable = getDrawable(fileName)
            mainThreadExecutor.execute {
                completion(drawable)
            }
        }
    }

    /**
     * Reads the whole file into memory and does no density variant lookup, unlike getDrawable.
     */
    fun getDataFile(fileName: String): ByteArray? {
        val file = File(assetsDir, fileName)
        if (!file.exists()) {
            return null
        }
        return file.readBytes()
    }

    fun getFile(fileName: String): File? {
        val file = File(assetsDir, fileName)
        if (!file.exists()) {
            return null
        }
        return file
    }

    fun getFilePath(fileName: String): String? = getFile(fileName)?.absolutePath

    fun fontFile(fontName: String): File? {
        val candidates = listOf(".ttf", ".otf")
        // Suffixes are tried in order, so a .ttf file wins when both exist.
        candidates.forEach { suffix ->
            val file = File(assetsDir, "$fontName$suffix")
            if (file.exists()) {
                return file
            }
        }

        return null
    }

    /**
     * Loads the correct image file variant based on display resolution. Falls back to
     * default 1x resolution for images that lack a retina version
     */
    private fun loadImageFile(fileName: String): File {
        val exactResolutionFileSuffix = fileSuffixForDpiScale(
                Helpers.clamp(ceil(displayDpiScale).toInt(), 1, 3))
        val exactResolutionFileName = "${FilenameUtils.removeExtension(fileName)}$exactResolutionFileSuffix.${FilenameUtils.getExtension(fileName)}"
        var file: File = File(assetsDir, exactResolutionFileName)
        if (!file.exists()) {
            // If a hi dpi alternative can't be found. Attempt to load the
            // resource in default resolution instead
            file = File(assetsDir, fileName)
        }
        return file
    }

    private fun fileSuffixForDpiScale(dpiScale: Int): String = when(dpiScale) {
        1 -> ""
        else -> "@${dpiScale}x"
    }
}
