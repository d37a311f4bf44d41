/*
 * Reflectively calls the no-argument static set method of richiekit's ExternalSettings class after
 * making it accessible; any lookup failure becomes an IllegalStateException.
 */
@file:JvmName("ExternalSettingsPrivateApiKt")

package fi.selbenix.maggio.library.util

import java.lang.reflect.Method

fun setExternalSettings() {
    with(externalSettingsSetMethod()) { invoke(null) }
}

fun externalSettingsSetMethod(): Method {
    try {
        val externalSettingsKtClazz = Class.forName("fi.selbenix.richiekit.ExternalSettings")
        return externalSettingsKtClazz.getDeclaredMethod("set").also { it.isAccessible = true }

    } catch (e: Exception) {
        throw IllegalStateException("Could not set external settings!", e)
    }
}
