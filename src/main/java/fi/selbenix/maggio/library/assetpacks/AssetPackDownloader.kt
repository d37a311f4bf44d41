/*
 * Starts an asset pack download for the manifest URL in the app config and, when a pack is
 * produced, publishes it through AssetPackHolder. A missing config, an empty URL or no fetch
 * instance is reported as success, so callers go on without a pack.
 */
package fi.selbenix.maggio.library.assetpacks

import android.content.Context

import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.util.FetchHolder
import fi.selbenix.richiekit.Helpers

import java.io.File

class AssetPackDownloader {

    fun downloadAssetPack(context: Context, config: AppConfig?, completion: (Boolean) -> Unit) {
        if (config == null) {
            completion(true)
            return
        }

        val assetPackManifestUrl = config.assetPackManifestUrl
        val fetch = FetchHolder.fetch
        if (assetPackManifestUrl == null || assetPackManifestUrl.isEmpty() || fetch == null) {
            completion(true)
            return
        }

        val rootFolderPath = assetPackRootFolder(context).absolutePath
        val displayDpiScale = Helpers.getDisplayDpiScale(context)
        AssetPackRequest(assetPackManifestUrl, rootFolderPath, fetch, displayDpiScale, context.resources.displayMetrics).requestAssetPack { assetPack, success ->
            if (assetPack != null) {
                // A failed request leaves any previously held pack in place.
                AssetPackHolder.assetPack = assetPack
            }
            completion(success)
        }
    }

    companion object {
        @JvmStatic
        fun assetPackRootFolder(context: Context): File {
            return File(context.cacheDir, AssetPackRequest.MAGGIO_ASSETS_DIR)
        }
    }
}
