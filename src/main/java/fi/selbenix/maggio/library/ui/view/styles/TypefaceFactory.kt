/*
 * Maps a font name to a Typeface: names beginning with "default" pick a built-in system face,
 * while others load from the asset pack's font file and are cached by name.
 */
@file:JvmName("TypefaceFactory")

package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.richiekit.Log

private val typeFaceCache = HashMap<String, Typeface>()

fun typefaceFromName(fontName: String): Typeface {
    return if (isDefaultFontName(fontName))
        defaultTypefaceFromName(fontName)
    else
        createTypeFace(fontName)
}

private fun defaultTypefaceFromName(fontName: String): Typeface {
    // Any other "default"-prefixed name, e.g. "default-italic", falls through to Typeface.DEFAULT.
    return when (fontName) {
        "default-bold" -> Typeface.DEFAULT_BOLD
        "default-thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
        "default-monospaced-digits" -> Typeface.MONOSPACE
        "default-light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        "default" -> Typeface.DEFAULT
        else -> Typeface.DEFAULT
    }
}

private fun createTypeFace(fontName: String): Typeface {
    return typeFaceCache[fontName] ?:
        AssetPackHolder.assetPack
            ?.fontFile(fontName)
            ?.let {
                val typeface = Typeface.createFromFile(it)
                // Only successful loads are cached, so a name with no file is looked up again on
                // each call.
                typeFaceCache[fontName] = typeface
                typeface
            }
        ?: run {
            // Reached when there is no asset pack or it returns no file for this name; falls back
            // to asking the system for a family with that name.
            Log.error("unable to load font file with name: " + fontName)
            Typeface.create(fontName, Typeface.NORMAL)
        }
}

private fun isDefaultFontName(fontName: String): Boolean {
    return fontName.startsWith("default")
}
