/*
 * Turns news feed provider callbacks into ViewModel objects for a Listener. The constructor
 * registers with the provider, starts an update or a preload, and then posts an initial model. The
 * viewState field records the last state posted. Once content has been shown, later loading or
 * failure states are dropped, so the UI never falls back from content to a spinner or error view.
 * Callers must call onDestroy to unregister from the provider.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider

/** ViewModelUpdater Will listen to changes to the NewsFeedProvider and update the ViewModel
 * listener accordingly */
class ViewModelUpdater(
    private val newsFeedProvider: NewsFeedProvider,
    private val listener: Listener,
    update: Boolean
) : NewsFeedProvider.NewsFeedUpdateListener {

    private var viewState = ViewState.VIEW_STATE_INITIAL_LOADING

    /**
     * Registering before update or preload lets results that arrive during those calls reach
     * onNewsFeedUpdated; the guard in postViewModelUpdate then stops the initial loading model
     * from replacing content that was already posted.
     */
    init {
        newsFeedProvider.addListener(this)
        if (update) {
            newsFeedProvider.update()
        } else {
            newsFeedProvider.preload()
        }
        postInitialViewModel()
    }

    /** Clean up and in particular remove yourself as a listener from the feed provider */
    fun onDestroy() {
        newsFeedProvider.removeListener(this)
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        // A null feed is treated as a failed load.
        feed?.also {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, it)
        } ?: postViewModelUpdate(ViewState.VIEW_STATE_LOADING_FAILED, null)
    }

    private fun postInitialViewModel() {
        // If the provider already holds a successful feed, it is shown at once instead of a
        // loading view.
        newsFeedProvider.lastSuccessfulUpdate?.also {
            postViewModelUpdate(ViewState.VIEW_STATE_CONTENT_LOADED, it)
        } ?: postViewModelUpdate(ViewState.VIEW_STATE_INITIAL_LOADING, null)
    }

    private fun postViewModelUpdate(viewState: ViewState, feed: NewsFeed?) {
        // For example, after CONTENT_LOADED a later null feed would post LOADING_FAILED, but it is
        // ignored here and the listener keeps the content; a new CONTENT_LOADED is still passed
        // through.
        if (this.viewState == ViewState.VIEW_STATE_CONTENT_LOADED && viewState != ViewState.VIEW_STATE_CONTENT_LOADED) {
            return
        }

        val model = when (viewState) {
            ViewState.VIEW_STATE_INITIAL_LOADING -> ViewModel.newLoadingViewModel()
            ViewState.VIEW_STATE_LOADING_FAILED -> ViewModel.newLoadingFailedViewModel()
            ViewState.VIEW_STATE_CONTENT_LOADED -> ViewModel.newLoadedViewModel(feed)
        }
        this.viewState = viewState
        listener.onViewModelUpdate(model)
    }

    /** Listener for changes to the ViewModel */
    interface Listener {
        /** Called with the model. */
        fun onViewModelUpdate(viewModel: ViewModel)
    }

    enum class ViewState {
        VIEW_STATE_INITIAL_LOADING,
        VIEW_STATE_LOADING_FAILED,
        VIEW_STATE_CONTENT_LOADED
    }
}
