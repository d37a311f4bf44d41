package fi.selbenix.maggio.library.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import fi.selbenix.maggio.library.R

/**
 * An Activity that defaults to portrait orientation when on a phone
 * or leaves orientation up to the accelerometer when on tablet.
 */
open class OrientationControlActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applied after super.onCreate on every creation, so a recreated activity requests the
        // default orientation again.
        setDefaultOrientationSupport()
    }

    /**
     * 1. in case of phone device - lock orientation
     * 2. in case of tablet device - support all orientations
     */

    fun setDefaultOrientationSupport() {
        if (isPhone) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            enableFullOrientationSupport()
        }
    }

    /**
     * Rotation is handled by accelerometer
     */
    fun enableFullOrientationSupport() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Does nothing when the activity has no support action bar. The same holds for showActionBar.
     */
    protected fun hideActionBar() {
        if (supportActionBar != null) {
            supportActionBar!!.hide()
        }

    }

    protected fun showActionBar() {
        if (supportActionBar != null) {
            supportActionBar!!.show()
        }
    }

    /**
     * Any device_type value other than exactly "phone" is treated as a tablet and gets full
     * orientation support.
     */
    private val isPhone: Boolean
        get() = resources.getString(R.string.device_type) == "phone"
}
