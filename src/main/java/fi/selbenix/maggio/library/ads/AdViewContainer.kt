/*
 * Contract for one ad slot's view, its loading, disposal and visibility events.
 */
package fi.selbenix.maggio.library.ads

import android.view.View

interface AdViewContainer {
    fun preload()
    fun load(callback: () -> Unit)
    fun getView(): View?
    fun dispose()

    fun didAppear()
    fun didDisappear()
}
