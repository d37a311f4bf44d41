/*
 * Scale modes for cover images, each mapped to the lowercase value that getScaledCoverUrl sends as
 * the "mode" query parameter.
 */
package fi.selbenix.maggio.library.ui

enum class ScaledImageMode {
    CROP,
    FIT,
    STRETCH,
    ;

    internal val libpixelAdjustMode: String
        get() {
            return when (this) {
                CROP -> "crop"
                FIT -> "fit"
                STRETCH -> "stretch"
            }
        }
}
