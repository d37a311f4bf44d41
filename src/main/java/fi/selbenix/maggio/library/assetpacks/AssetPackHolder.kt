/*
 * Process-wide slot for the most recently downloaded asset pack.
 */
package fi.selbenix.maggio.library.assetpacks

object AssetPackHolder {
    var assetPack: AssetPack? = null
}
