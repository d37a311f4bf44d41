/*
 * Resolves paywall-related HTML screens from a configured asset pack and, before handing any of
 * them out, copies an MRAID script into the pack's assets directory when it is missing. configure
 * must run before a screen property is first read.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.richiekit.Helpers
import java.io.File

object NewsPaywallHtmlProvider {
    internal var assetPack: AssetPack? = null
    private var mraidFileProvider: (() -> File?)? = null

    /**
     * Lazy, so the first read fixes the value for the object's lifetime; reading before configure
     * caches null and later configuration does not change it.
     */
    val meteredArticleOverlayFile: File? by lazy {
        ensureMraidExists()
        assetPack?.getFile("paymeter-overlay.html")
    }
    val welcomeScreenFile: File? by lazy {
        ensureMraidExists()
        assetPack?.getFile("first-launch-welcome-screen.html")
    }
    val paywallScreenFile: File? by lazy {
        ensureMraidExists()
        assetPack?.getFile("paywall.html")
    }
    val signInScreenFile: File? by lazy {
        ensureMraidExists()
        assetPack?.getFile("sign-in.html")
    }

    val isConfigured: Boolean
        get() = assetPack != null

    fun configure(assetPack: AssetPack, mraidFileProvider: () -> File?) {
        this.assetPack = assetPack
        this.mraidFileProvider = mraidFileProvider
    }

    internal fun ensureMraidExists() {
        // Nothing is copied when no provider was configured or the provider returns null.
        val mraidPath = mraidFileProvider?.invoke() ?: return

        // Without an asset pack the parent is null and the path resolves as a bare relative name;
        // an existing copy is never overwritten.
        val assetMraidPath = File(assetPack?.assetsDir, "mraid.js")
        if (!assetMraidPath.exists()) {
            Helpers.copyFile(mraidPath, assetMraidPath)
        }
    }
}
