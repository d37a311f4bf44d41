package fi.selbenix.maggio.library.ui

/**
 * Holds the one FrontSectionChangeNotifier that the library pager feeds and news tabs listen to.
 */
internal object FrontSectionChangeNotifierHolder {
    private val frontSectionChangeNotifier = FrontSectionChangeNotifier()

    fun getFrontSectionChangeNotifier(): FrontSectionChangeNotifier = frontSectionChangeNotifier
}
