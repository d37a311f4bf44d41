/*
 * A process-wide holder for the current tab configurations, starting empty.
 */
package fi.selbenix.maggio.library.model

object CurrentTabListHolder {

    @JvmStatic
    var tabsConfiguration: Array<TabConfiguration> = arrayOf()

}
