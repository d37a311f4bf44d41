package fi.selbenix.swiper

/**
 * Pages through a data source's pages by horizontal swipes. [SwiperViewController] builds the
 * [SwiperView] and reports to the [Delegate].
 */
object Swiper {
    interface Delegate {
        /** The page at [position] is now the one shown. */
        fun onPageDidAppear(position: Int)

        /** The page at [position] is no longer the one shown. */
        fun onPageDidDisappear(position: Int)

        /**
         * A swipe between [fromPage] and [toPage] is [percent] (0..1) of the way to [toPage]. An
         * index of -1 stands for a page that is not one of the data source's.
         */
        fun onPan(percent: Float, fromPage: Int, toPage: Int)
    }
}
