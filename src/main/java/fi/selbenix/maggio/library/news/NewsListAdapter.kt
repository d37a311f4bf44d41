/*
 * Binds a news feed to a RecyclerView as a mixed list of headers, article cells, row breakers and
 * banner ads. setContentWithResponse hands the feed's items and title to the
 * NewsListColumnLayouter, which turns them into the flat listItems list, and preloads the feed's
 * banner ads. RecyclerView then calls getItemViewType, which maps each entry to a ViewType ordinal
 * (for articles the layouter picks it). onCreateViewHolder inflates and styles a matching layout,
 * picking a compact or regular cell style from the parent's width. onBindViewHolder fills the
 * holder from the entry, and onViewRecycled releases image loads and banner views.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.support.percent.PercentRelativeLayout
import android.support.v4.graphics.ColorUtils
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.layouts.NewsListColumnLayouter
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.news.styles.NewsListCellStyle
import fi.selbenix.maggio.library.news.styles.NewsListCellStyleFactory
import fi.selbenix.maggio.library.ui.view.styles.CustomTypefaceSpan
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.Log

/**
 * Articles reach the caller only through onClickListener, set again on every bind because holders
 * are reused for different positions.
 */
class NewsListAdapter(private val context: Context,
                               private val cellStyleFactory: NewsListCellStyleFactory,
                               private val onClickListener: (NewsArticle) -> Unit,
                               private val layouter: NewsListColumnLayouter,
                               private val newsFeedFrontImageLoaderFactory: NewsFeedFrontImageLoaderFactory,
                               private val frontSectionBannerAdViewProvider: FrontSectionBannerAdViewProvider
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every cell layout the adapter can create; ordinals are the Int view types passed between
     * getItemViewType and onCreateViewHolder, so both must use this enum.
     */
    enum class ViewType {
        FEED_TITLE_HEADER,
        SECTION_HEADER,
        BIG_TEXT_ONLY,
        TOP_IMAGE,
        TOP_IMAGE_REDUCED_WIDTH,
        TOP_IMAGE_OVERLAY,
        SMALL,
        SMALL_TOP_IMAGE,
        SMALL_RIGHT_IMAGE,
        SMALL_LIST,
        BIG_RIGHT_HALF_IMAGE,
        LEFT_HALF_IMAGE,
        RIGHT_IMAGE_OVERLAY,
        SMALL_ITEMS_LIST_HEADER,
        VISUAL_GROUP_ROW_BREAKER,
        AD
    }

    /**
     * The item payload must match the type tag: onBindViewHolder casts it to String for headers,
     * NewsArticle for articles and NewsBannerAd for ads, and ignores it for row breakers.
     */
    class NewsListItem(val type: ListItemType, val item: Any)

    /**
     * Coarser than ViewType: every non-article entry maps to exactly one ViewType, while ARTICLE
     * is split further by the layouter.
     */
    enum class ListItemType {
        FEED_TITLE_HEADER,
        SECTION_HEADER,
        SMALL_LIST_ITEMS_HEADER,
        ARTICLE,
        VISUAL_GROUP_ROW_BREAKER,
        AD
    }

    /**
     * Kept so setContentWithResponse can skip rebuilding when the same feed arrives again; only
     * that method can change it.
     */
    var newsFeed: NewsFeed? = null
        private set

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Null until the first setContentWithResponse call; every reader treats null as an empty list.
     */
    private var listItems: List<NewsListItem>? = null
    /**
     * The 12/24-hour preference is read once here, so a later change to the system setting is not
     * picked up by this adapter instance.
     */
    private val dateFormatter: DateFormatter = DateFormatter(DateFormat.is24HourFormat(context))
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    /**
     * Rebuilds only when no feed is held yet or the new one is not equal, for example a null feed
     * on the first call still produces an empty list and a refresh. A null feed yields no ads and
     * no items.
     */
    fun setContentWithResponse(newsFeed: NewsFeed?) {
        if (this.newsFeed == null || this.newsFeed != newsFeed) {
            this.newsFeed = newsFeed
            // Ads are preloaded before the list is built, so the provider can already know these
            // banners when AD cells start binding.
            frontSectionBannerAdViewProvider.preloadAds(this.newsFeed?.bannerAds?.toList() ?: emptyList())
            // The layouter decides the order and kind of every entry, including headers and ad
            // positions; the adapter only renders its output.
            this.listItems = layouter.createListItems(this.newsFeed?.items?.toList() ?: emptyList(), this.newsFeed?.title)
            // A full refresh, since the whole item list is replaced rather than patched.
            notifyDataSetChanged()
        }
    }

    /**
     * Chooses the fill logic by the holder's class, not by view type, so holder classes must stay
     * distinct per group of layouts created in onCreateViewHolder.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is EmptyViewHolder) {
            // do nothing.
        }
        else if (viewHolder is NewsGridHeaderItemViewHolder) {
            // All three header layouts share NewsGridHeaderItemViewHolder, so the entry for any
            // header position must carry a String.
            viewHolder.sectionTitle.text = listItems?.get(position)?.item as String
        }
        else if (viewHolder is BannerAdViewHolder) {
            val bannerAd = listItems?.get(position)?.item as? NewsBannerAd
            bannerAd?.let {
                // This return leaves onBindViewHolder entirely; with no view from the provider the
                // ad container simply stays empty.
                val bannerView = frontSectionBannerAdViewProvider.bannerViewForBanner(it) ?: return
                // The container is emptied in onViewRecycled, which keeps a reused holder from
                // stacking several banners.
                viewHolder.adContainerView.addView(bannerView)
            }
        }
        else if (viewHolder is NewsGridArticleItemViewHolder) {
            val items = listItems ?: return
            // Guards against a position beyond the current list, in which case the holder is left
            // as it was.
            if (position < items.size) {
                val delegate = items[position].item as NewsArticle
                // The same layouter call as in getItemViewType, so viewType here matches the
                // layout this holder was created for.
                val viewType = layouter.getViewTypeForArticle(delegate)

                // When kicker, title, summary and date are all missing, the whole text block is
                // hidden and only the image remains.
                if (onlyImageHeadline(delegate)) {
                    viewHolder.textContainer?.visibility = View.GONE
                }
                else {
                    viewHolder.textContainer?.visibility = View.VISIBLE
                }
                // The lambda captures this position's article, replacing any listener from the
                // holder's previous binding.
                viewHolder.itemView.setOnClickListener { onClickListener(delegate) }

                val shouldUsePlaceholderImage = layouter.articleIsSuitableForPlaceholderImage(delegate)
                val shouldHaveImage = delegate.headlineImageUrl != null || shouldUsePlaceholderImage
                val shouldShowLabel = !delegate.statusLabel.isNullOrEmpty()
                // A BIG cell with a label and no (or empty) headline URL shows the label as text
                // even if a placeholder image is drawn; a SMALL cell shows it as text only when it
                // has a label and neither a URL nor a placeholder.
                val isLabelTextOnly = (delegate.listLayoutStyleType == NewsListCellLayoutStyle.BIG && shouldShowLabel && delegate.headlineImageUrl.isNullOrEmpty()) || (delegate.listLayoutStyleType == NewsListCellLayoutStyle.SMALL && !shouldHaveImage && shouldShowLabel)

                if (isLabelTextOnly) {
                    viewHolder.statusLabelOnlyTextView?.visibility = View.VISIBLE
                    viewHolder.statusLabelOnlyTextView?.setTextColor(delegate.statusLabelColor())
                    viewHolder.statusLabelOnlyTextView?.text = delegate.statusLabel
                }
                else {
                    viewHolder.statusLabelOnlyTextView?.visibility = View.GONE
                }

                // The label goes over the image only when an image is shown and the text-only
                // label was not chosen, so the two label views are never visible together.
                if (shouldShowLabel && shouldHaveImage && !isLabelTextOnly) {
                    viewHolder.statusLabelBackground?.visibility = View.VISIBLE
                    // Alpha 230 of 255 makes the label background about 90% opaque over the image.
                    viewHolder.statusLabelBackground?.setBackgroundColor(ColorUtils.setAlphaComponent(delegate.statusLabelColor(), 230))
                    viewHolder.statusLabelView?.text = delegate.statusLabel
                }
                else {
                    viewHolder.statusLabelBackground?.visibility = View.GONE
                }

                viewHolder.imageView?.let { imageView ->
                    if (shouldHaveImage) {
                        imageView.visibility = View.VISIBLE
                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        // The loader is reset before each new request and again in onViewRecycled,
                        // so a reused cell starts loading from a reset loader.
                        viewHolder.imageLoader?.invalidate()
                        // A real headline URL wins; the placeholder is loaded only when the
                        // layouter allowed it for an article without a URL.
                        if (delegate.headlineImageUrl != null) {
                            viewHolder.imageLoader?.loadArticleFrontImage(delegate)
                        } else {
                            viewHolder.imageLoader?.loadPlaceholder()
                        }
                    } else {
                        imageView.visibility = View.GONE
                    }
                }

                // The kicker and its coloured container are hidden together when the label takes
                // the text-only slot.
                if (!delegate.kicker.isNullOrEmpty() && !isLabelTextOnly) {
                    viewHolder.kickerView.visibility = View.VISIBLE
                    viewHolder.kickerView.text = delegate.kicker
                    viewHolder.kickerContainer?.visibility = View.VISIBLE
                }
                else {
                    viewHolder.kickerView.visibility = View.GONE
                    viewHolder.kickerContainer?.visibility = View.GONE
                }

                if (!delegate.title.isNullOrEmpty()) {
                    viewHolder.titleView.visibility = View.VISIBLE
                    viewHolder.titleView.text = delegate.title
                }
                else {
                    viewHolder.titleView.visibility = View.GONE
                }

                val date = delegate.date
                if (date != null) {
                    viewHolder.dateView.visibility = View.VISIBLE
                    val updatedAt = delegate.updatedDate
                    // Only a distinct update time produces the combined string; an equal or
                    // missing one shows the creation time alone.
                    if (updatedAt != null && updatedAt != date) {
                        val formattedCreatedDate = dateFormatter.getFormattedDate(date)
                        val formattedUpdatedDate = dateFormatter.getFormattedDate(updatedAt)
                        // If either date fails to format, the creation time is shown alone, which
                        // may itself be null and leave the text empty.
                        if (formattedCreatedDate != null && formattedUpdatedDate != null) {
                            viewHolder.dateView.text = localeContext.getString(R.string.ui_article_news_updated_data_placeholder, formattedCreatedDate, formattedUpdatedDate)
                        }
                        else {
                            viewHolder.dateView.text = formattedCreatedDate
                        }
                    }
                    else {
                        viewHolder.dateView.text = dateFormatter.getFormattedDate(date)
                    }
                }
                else {
                    viewHolder.dateView.visibility = View.GONE
                }

                // The style is chosen from the RecyclerView's measured width at bind time, which
                // can differ from the width used when the holder was styled in onCreateViewHolder.
                val parentViewGroup = viewHolder.itemView.parent
                val cellStyle = getCellStyle(parentViewGroup as? View)
                val indicatorImageView = viewHolder.noAccessIndicatorImageView
                val assetName = cellStyle.noAccessItemAsset
                // The indicator needs three things at once: no metered access, an indicator view
                // in this layout and an asset name in the style; otherwise it is hidden.
                if (delegate.getMeteredPaywallAccess() == NewsArticle.MeteredPaywallAccess.NO_ACCESS && indicatorImageView != null && assetName != null) {
                    val assetPack = AssetPackHolder.assetPack
                    // The drawable arrives through a callback, so it may be applied after the
                    // holder has been bound again; a null drawable hides the indicator.
                    assetPack?.getDrawable(assetName) { drawable ->
                        if (drawable != null) {
                            val params = indicatorImageView.layoutParams
                            val kickerTextSizeSP = cellStyle.kickerStyle.textSizeSP
                            // The icon is square and scales with the kicker text, for example a
                            // conversion result of 24 pixels gives 24 × 1.15 = 27.6, truncated to
                            // 27.
                            val size = (Helpers.convertDpToPixels(context, kickerTextSizeSP) * 1.15f).toInt()
                            params.width = size
                            params.height = size
                            indicatorImageView.setImageDrawable(drawable)
                            indicatorImageView.visibility = View.VISIBLE
                        }
                        else {
                            indicatorImageView.visibility = View.GONE
                        }
                    }
                }
                else {
                    indicatorImageView?.visibility = View.GONE
                }

                val summary = delegate.headlineSummary
                // Summaries are never shown in the left-half-image and overlay layouts, even when
                // the article has one.
                if (!summary.isNullOrEmpty() &&
                        viewType != ViewType.LEFT_HALF_IMAGE &&
                        viewType != ViewType.TOP_IMAGE_OVERLAY &&
                        viewType != ViewType.RIGHT_IMAGE_OVERLAY
                ) {
                    viewHolder.summaryView.visibility = View.VISIBLE
                    viewHolder.summaryView.text = delegate.headlineSummary
                }
                else {
                    viewHolder.summaryView.visibility = View.GONE
                }

                val bylineTextView = viewHolder.bylineTextView
                val byline = delegate.byline
                // An empty but non-null byline still makes the view visible; only null hides it.
                if (byline != null && bylineTextView != null) {
                    bylineTextView.visibility = View.VISIBLE
                    bylineTextView.text = byline
                }
                else {
                    bylineTextView?.visibility = View.GONE
                }

                // The background colour also follows the bind-time width, so it can switch between
                // compact and regular styling.
                viewHolder.visualBackground?.setBackgroundColor(cellStyle.visualBackgroundColor)
            }
        }
        else if (viewHolder is NewsGridArticleSmallListItemViewHolder) {
            // Small list rows show only title and date; the status label is merged into the title
            // text instead of using its own view.
            val items = listItems ?: return
            if (position < items.size) {
                val delegate = items[position].item as NewsArticle
                viewHolder.itemView.setOnClickListener { onClickListener(delegate) }

                val title = delegate.title
                if (!title.isNullOrEmpty()) {
                    val builder = SpannableStringBuilder()
                    val statusLabel = delegate.statusLabel
                    if (!statusLabel.isNullOrEmpty()) {
                        val spannableLabel = SpannableString(statusLabel)
                        // Three spans over the whole label give it the style's typeface, pixel
                        // size and the article's label colour, for example "LIVE Story" with only
                        // "LIVE" styled.
                        spannableLabel.setSpan(CustomTypefaceSpan(viewHolder.statusLabelStyle.typeface), 0, spannableLabel.length, 0)
                        spannableLabel.setSpan(AbsoluteSizeSpan(Helpers.convertDpToPixels(context, viewHolder.statusLabelStyle.textSizeSP).toInt()), 0, spannableLabel.length, 0)
                        spannableLabel.setSpan(ForegroundColorSpan(delegate.statusLabelColor()), 0, spannableLabel.length, 0)
                        builder.append(spannableLabel)
                        builder.append(" ")
                    }
                    // The title is appended unstyled, so it keeps the TextView's own style set in
                    // configureSmallListViewStyle.
                    builder.append(SpannableString(title))
                    viewHolder.titleView.visibility = View.VISIBLE
                    viewHolder.titleView.setText(builder, TextView.BufferType.SPANNABLE)
                }
                else {
                    viewHolder.titleView.visibility = View.GONE
                }

                val date = delegate.date
                if (date != null) {
                    viewHolder.dateView.visibility = View.VISIBLE
                    // Unlike large cells, small list rows ignore the updated date.
                    viewHolder.dateView.text = dateFormatter.getFormattedDate(date)
                }
                else {
                    viewHolder.dateView.visibility = View.GONE
                }
            }
        }
        else {
            // Reached by any holder class the branches above do not list.
            Log.error("Unsupported view holder type")
        }
    }

    /**
     * Releases per-binding resources so a reused holder does not keep an old image request or
     * banner view.
     */
    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is NewsGridArticleItemViewHolder) {
            viewHolder.imageLoader?.invalidate()
        }
        else if (viewHolder is BannerAdViewHolder) {
            // Detaches the banner so the same view can be attached to another container when its
            // ad binds again.
            viewHolder.adContainerView.removeAllViews()
        }
    }

    /**
     * Maps the Int back to a ViewType by ordinal; an unknown value such as the -1 from
     * getItemViewType throws IllegalStateException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewTypes = ViewType.values()
        val parserViewType = viewTypes.firstOrNull { it.ordinal == viewType } ?: throw IllegalStateException("ViewType not supported")
        when(parserViewType) {
            ViewType.FEED_TITLE_HEADER -> return createFeedHeaderViewHolder(parent)
            ViewType.SECTION_HEADER -> return createHeaderViewHolder(parent)
            ViewType.SMALL_ITEMS_LIST_HEADER -> {
                val viewHolder = createSmallItemsListHeaderViewHolder(parent)
                // The small list header gets horizontal padding but no vertical padding.
                val padding = layouter.horizontalPadding()
                viewHolder.itemView.setPadding(padding, 0, padding, 0)
                return viewHolder
            }
            ViewType.BIG_TEXT_ONLY -> return createViewHolderFromLayout(R.layout.m_list_item_news_big_text_only, parent, viewType)
            ViewType.TOP_IMAGE,
            ViewType.TOP_IMAGE_REDUCED_WIDTH -> {
                val viewHolder = createViewHolderFromLayout(R.layout.m_list_item_news_big_image_top, parent, viewType)
                val padding = layouter.horizontalPadding()
                // The full-width variant keeps the image edge to edge and indents only the text
                // block with margins; the reduced-width variant pads the whole cell, image
                // included.
                if (viewType != ViewType.TOP_IMAGE_REDUCED_WIDTH.ordinal) {
                    // The cast requires the text container to sit inside a PercentRelativeLayout
                    // in this layout; a missing container skips the margin change.
                    val containerParams = viewHolder.textContainer?.layoutParams as PercentRelativeLayout.LayoutParams?
                    if (containerParams != null) {
                        containerParams.setMargins(padding, containerParams.topMargin, padding, containerParams.bottomMargin)
                        viewHolder.textContainer?.layoutParams = containerParams
                    }
                }
                else {
                    viewHolder.itemView.setPadding(padding, viewHolder.itemView.paddingTop, padding, viewHolder.itemView.paddingBottom)
                }
                return viewHolder
            }
            ViewType.TOP_IMAGE_OVERLAY -> {
                val holder = createViewHolderFromLayout(R.layout.m_list_item_news_image_top_overlay, parent, viewType)
                // The horizontal padding value is reused as bottom spacing under the overlay cell.
                val bottomPadding = layouter.horizontalPadding()
                holder.itemView.setPadding(0, 0, 0, bottomPadding)
                return holder
            }
            ViewType.SMALL_TOP_IMAGE -> return createViewHolderFromLayout(R.layout.m_list_item_news_image_top, parent, viewType)
            ViewType.SMALL -> return createViewHolderFromLayout(R.layout.m_list_item_news_small, parent, viewType)
            ViewType.SMALL_RIGHT_IMAGE -> return createViewHolderFromLayout(R.layout.m_list_item_news_small_image_right, parent, viewType)
            ViewType.BIG_RIGHT_HALF_IMAGE -> return createViewHolderFromLayout(R.layout.m_list_item_news_big_right_image, parent, viewType)
            ViewType.LEFT_HALF_IMAGE -> return createViewHolderFromLayout(R.layout.m_list_item_news_half_wide_image, parent, viewType)
            ViewType.RIGHT_IMAGE_OVERLAY -> return createViewHolderFromLayout(R.layout.m_list_item_news_image_right_overlay, parent, viewType)
            ViewType.SMALL_LIST -> return createListViewHolderFromLayout(parent)
            ViewType.VISUAL_GROUP_ROW_BREAKER -> {
                // Row breakers are a bare View with nothing to bind.
                val view = View(context)
                return EmptyViewHolder(view)
            }
            ViewType.AD -> {
                val view = FrameLayout(context)
                // The FrameLayout spans the width and grows to the banner's height.
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                return BannerAdViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return listItems?.size ?: 0
    }

    /**
     * Returns -1 for a negative position, one past the end or a missing list, which
     * onCreateViewHolder rejects.
     */
    override fun getItemViewType(position: Int): Int {
        if (position < 0) {
            return -1
        }

        if (position >= (listItems?.size ?: 0)) {
            return -1
        }

        val item = listItems?.get(position) ?: return -1
        val itemType = when (item.type) {
            ListItemType.SECTION_HEADER -> ViewType.SECTION_HEADER.ordinal
            ListItemType.FEED_TITLE_HEADER -> ViewType.FEED_TITLE_HEADER.ordinal
            ListItemType.SMALL_LIST_ITEMS_HEADER -> ViewType.SMALL_ITEMS_LIST_HEADER.ordinal
            ListItemType.VISUAL_GROUP_ROW_BREAKER -> ViewType.VISUAL_GROUP_ROW_BREAKER.ordinal
            ListItemType.AD -> ViewType.AD.ordinal
            ListItemType.ARTICLE -> {
                // Article entries must hold a NewsArticle; the layouter decides among the article
                // layouts.
                val delegate = item.item as NewsArticle
                layouter.getViewTypeForArticle(delegate).ordinal
            }
        }

        return itemType
    }

    /**
     * Ids are simply positions, so the same article gets a different id after it moves.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Styles and collects the views for every article layout except SMALL_LIST, so all those
     * layouts share one holder class with optional fields.
     */
    private fun createViewHolderFromLayout(layoutResourceId: Int, group: ViewGroup?, cellType: Int): NewsGridArticleItemViewHolder {
        // Uses the parent's measured width; before the parent is measured, or with no parent, this
        // is 0 and the compact style is chosen.
        val width = Helpers.convertPixelsToDp(context, group?.measuredWidth?.toFloat() ?: 0.0f)
        val layoutView = layoutInflater.inflate(layoutResourceId, group, false)
        configureArticleViewStyle(layoutView, width, cellType)
        val imageView = layoutView.findViewById<ImageView>(R.id.m_news_image)
        val kickerView = layoutView.findViewById<TextView>(R.id.m_news_kicker)
        val kickerContainerView = layoutView.findViewById<View>(R.id.m_news_kicker_container)
        val titleView = layoutView.findViewById<TextView>(R.id.m_news_title)
        val dateView = layoutView.findViewById<TextView>(R.id.m_news_date)
        val summaryView = layoutView.findViewById<TextView>(R.id.m_news_summary)
        val textContainer = layoutView.findViewById<View>(R.id.m_news_text_container)
        val visualBackground = layoutView.findViewById<View>(R.id.m_news_visual_background)
        val statusLabelContainer = layoutView.findViewById<View>(R.id.m_news_status_label_container)
        val statusLabel = layoutView.findViewById<TextView>(R.id.m_news_status_label)
        val textStatusLabel = layoutView.findViewById<TextView>(R.id.m_news_text_status_label)
        val byline = layoutView.findViewById<TextView>(R.id.m_news_byline)
        val noAccessIndicatorImageView = layoutView.findViewById<ImageView>(R.id.m_news_no_access_indicator)
        // Layouts without an image view get no loader, and bind code skips image work for them.
        val imageLoader = imageView?.let { newsFeedFrontImageLoaderFactory.loader(it) }
        // Kicker, title, date and summary views are required in every such layout and fail here if
        // absent; the others may be missing.
        return NewsGridArticleItemViewHolder(layoutView,
                imageView,
                kickerView!!,
                kickerContainerView,
                titleView!!,
                dateView!!,
                summaryView!!,
                textContainer,
                visualBackground,
                statusLabelContainer,
                statusLabel,
                textStatusLabel,
                byline,
                noAccessIndicatorImageView,
                imageLoader)
    }

    /**
     * The label style is stored in the holder because binding builds the label span from it later.
     */
    private fun createListViewHolderFromLayout(group: ViewGroup?): NewsGridArticleSmallListItemViewHolder {
        val width = Helpers.convertPixelsToDp(context, group?.measuredWidth?.toFloat() ?: 0.0f)
        val layoutView = layoutInflater.inflate(R.layout.m_list_item_news_small_list, group, false)
        configureSmallListViewStyle(layoutView, width)
        val titleView = layoutView.findViewById<TextView>(R.id.m_news_title)!!
        val dateView = layoutView.findViewById<TextView>(R.id.m_news_date)!!
        // Picks the compact or regular label style by the same 500 width limit as getCellStyle.
        val statusLabelStyle = if (isCompact(width)) cellStyleFactory.compactCellStyle.statusLabelStyle else cellStyleFactory.regularCellStyle.statusLabelStyle
        return NewsGridArticleSmallListItemViewHolder(layoutView,
                titleView,
                dateView,
                statusLabelStyle)
    }

    /**
     * Section headers also get the divider background colour, unlike the two other header kinds.
     */
    private fun createHeaderViewHolder(group: ViewGroup?): RecyclerView.ViewHolder {
        val width = Helpers.convertPixelsToDp(context, group?.measuredWidth?.toFloat() ?: 0.0f)
        val layoutView = layoutInflater.inflate(R.layout.m_list_item_news_header, group, false)
        configureHeaderViewStyle(layoutView, width)
        val titleView = layoutView.findViewById<TextView>(R.id.m_news_list_header_title)!!
        return NewsGridHeaderItemViewHolder(layoutView, titleView)
    }

    /**
     * The feed title header differs from the section header only in layout, title id and title
     * style.
     */
    private fun createFeedHeaderViewHolder(group: ViewGroup?): RecyclerView.ViewHolder {
        val width = Helpers.convertPixelsToDp(context, group?.measuredWidth?.toFloat() ?: 0.0f)
        val layoutView = layoutInflater.inflate(R.layout.m_list_item_news_feed_title_header, group, false)
        configureFeedHeaderViewStyle(layoutView, width)
        val titleView = layoutView.findViewById<TextView>(R.id.m_news_list_feed_header_title)!!
        return NewsGridHeaderItemViewHolder(layoutView, titleView)
    }

    /**
     * Its horizontal padding is added afterwards in onCreateViewHolder.
     */
    private fun createSmallItemsListHeaderViewHolder(group: ViewGroup?): RecyclerView.ViewHolder {
        val width = Helpers.convertPixelsToDp(context, group?.measuredWidth?.toFloat() ?: 0.0f)
        val layoutView = layoutInflater.inflate(R.layout.m_list_item_news_small_list_header, group, false)
        configureSmallItemsListHeaderViewStyle(layoutView, width)
        val titleView = layoutView.findViewById<TextView>(R.id.m_list_group_title)!!
        return NewsGridHeaderItemViewHolder(layoutView, titleView)
    }

    /**
     * Sets fonts, sizes and colours once at creation; binding then only changes text and
     * visibility.
     */
    private fun configureArticleViewStyle(layoutView: View, width: Float, viewType: Int) {
        val cellStyle = getCellStyle(width)
        val isBigCellWithImage = useBiggerStyle(viewType)

        // kicker
        val kickerView = layoutView.findViewById<TextView>(R.id.m_news_kicker)!!
        applyTextViewStyle(kickerView, cellStyle.kickerStyle)

        // text status label
        val textStatusLabelView = layoutView.findViewById<TextView>(R.id.m_news_text_status_label)
        textStatusLabelView?.let {
            // Only the big text-only cell uses the status label style for its text label; other
            // layouts style it like the kicker.
            if (viewType == ViewType.BIG_TEXT_ONLY.ordinal) {
                applyTextViewStyle(it, cellStyle.statusLabelStyle)
            }
            else {
                applyTextViewStyle(it, cellStyle.kickerStyle)
            }
        }

        // kicker background
        val kickerContainerView = layoutView.findViewById<View>(R.id.m_news_kicker_container)
        if (kickerContainerView != null) {
            kickerContainerView.setBackgroundColor(cellStyle.kickerStyle.color)
            // the container uses the kicker color, so the kicker text is white
            kickerView.setTextColor(Color.WHITE)
        }

        // status label on top of the image
        val statusLabelView = layoutView.findViewById<TextView>(R.id.m_news_status_label)
        if (statusLabelView != null) {
            applyTextViewStyle(statusLabelView, cellStyle.statusLabelOverlayStyle)
        }

        // title
        val titleView = layoutView.findViewById<TextView>(R.id.m_news_title)!!
        // Large cells get the larger title, and overlay cells then switch the title colour to
        // white after the style is applied.
        applyTextViewStyle(titleView, if (isBigCellWithImage) cellStyle.getLargerTitleStyle() else cellStyle.titleStyle)
        if (viewType == ViewType.TOP_IMAGE_OVERLAY.ordinal || viewType == ViewType.RIGHT_IMAGE_OVERLAY.ordinal) {
            // white title text since we have an overlay
            titleView.setTextColor(Color.WHITE)
        }

        // byline
        val byline = layoutView.findViewById<TextView>(R.id.m_news_byline)
        if (byline != null) {
            applyTextViewStyle(byline, cellStyle.bylineStyle)
        }

        // date
        val dateView = layoutView.findViewById<TextView>(R.id.m_news_date)!!
        // The larger date style follows the same useBiggerStyle test as the title.
        applyTextViewStyle(dateView, if (isBigCellWithImage) cellStyle.getLargerDateStyle() else cellStyle.dateStyle)

        // summary
        val summaryView = layoutView.findViewById<TextView>(R.id.m_news_summary)!!
        applyTextViewStyle(summaryView, if (isBigCellWithImage) cellStyle.getLargerSummaryStyle() else cellStyle.summaryStyle)
    }

    /**
     * True for the two top-image cells, the big right-half cell, both overlay cells and the big
     * text-only cell.
     */
    private fun useBiggerStyle(viewType: Int): Boolean {
        return viewType == ViewType.TOP_IMAGE.ordinal || viewType == ViewType.TOP_IMAGE_REDUCED_WIDTH.ordinal || viewType == ViewType.BIG_RIGHT_HALF_IMAGE.ordinal || viewType == ViewType.TOP_IMAGE_OVERLAY.ordinal || viewType == ViewType.RIGHT_IMAGE_OVERLAY.ordinal || viewType == ViewType.BIG_TEXT_ONLY.ordinal
    }

    /**
     * Reads the view's measured width, falling back to 0 for a null view, which then selects the
     * compact style.
     */
    private fun getCellStyle(view: View?): NewsListCellStyle {
        val width = Helpers.convertPixelsToDp(context, view?.measuredWidth?.toFloat() ?: 0.0f)
        return getCellStyle(width)
    }

    /**
     * For example a width of 500 selects the compact style and 501 the regular one.
     */
    private fun getCellStyle(width: Float): NewsListCellStyle {
        return if (isCompact(width)) cellStyleFactory.compactCellStyle else cellStyleFactory.regularCellStyle
    }

    /**
     * Sets the row background here, so small list rows do not change colour when binding.
     */
    private fun configureSmallListViewStyle(layoutView: View, width: Float) {
        val cellStyle = if (isCompact(width)) cellStyleFactory.compactCellStyle else cellStyleFactory.regularCellStyle
        //Background
        val background = layoutView.findViewById<View>(R.id.m_news_visual_background)!!
        background.setBackgroundColor(cellStyle.visualBackgroundColor)

        // title
        val titleView = layoutView.findViewById<TextView>(R.id.m_news_title)!!
        applyTextViewStyle(titleView, cellStyle.listItemTitleStyle)

        // date
        val dateView = layoutView.findViewById<TextView>(R.id.m_news_date)!!
        applyTextViewStyle(dateView, cellStyle.listItemDateStyle)
    }

    private fun configureHeaderViewStyle(layoutView: View, width: Float) {
        val cellStyle = if (isCompact(width)) cellStyleFactory.compactCellStyle else cellStyleFactory.regularCellStyle
        // divider background
        layoutView.setBackgroundColor(cellStyle.sectionDividerBackgroundColor)

        // title
        val headerTitle = layoutView.findViewById<TextView>(R.id.m_news_list_header_title)!!
        applyTextViewStyle(headerTitle, cellStyle.sectionDividerTitleStyle)
    }

    private fun configureFeedHeaderViewStyle(layoutView: View, width: Float) {
        val cellStyle = if (isCompact(width)) cellStyleFactory.compactCellStyle else cellStyleFactory.regularCellStyle

        // title
        val headerTitle = layoutView.findViewById<TextView>(R.id.m_news_list_feed_header_title)!!
        applyTextViewStyle(headerTitle, cellStyle.feedTitleStyle)
    }

    private fun configureSmallItemsListHeaderViewStyle(layoutView: View, width: Float) {
        val cellStyle = if (isCompact(width)) cellStyleFactory.compactCellStyle else cellStyleFactory.regularCellStyle

        // title
        val headerTitle = layoutView.findViewById<TextView>(R.id.m_list_group_title)!!
        applyTextViewStyle(headerTitle, cellStyle.listGroupTitleStyle)
    }

    /**
     * TextView.textSize takes its value in scaled pixels, matching the style's textSizeSP.
     */
    private fun applyTextViewStyle(textView: TextView, style: TextViewStyle) {
        textView.typeface = style.typeface
        textView.textSize = style.textSizeSP
        textView.setTextColor(style.color)
        textView.isAllCaps = style.uppercase
    }

    /**
     * Returns true only when kicker, title and summary are all empty or null and there is no date.
     */
    private fun onlyImageHeadline(article: NewsArticle): Boolean {
        if (!article.kicker.isNullOrEmpty())
            return false

        if (!article.title.isNullOrEmpty())
            return false

        if (!article.headlineSummary.isNullOrEmpty())
            return false

        if (article.date != null)
            return false

        return true
    }

    /**
     * Inclusive limit, so widths from 0 to 500 count as compact.
     */
    private fun isCompact(width: Float): Boolean {
        return width <= 500
    }

    /**
     * Fields typed with ? are optional in some article layouts, and bind code skips them where
     * absent.
     */
    internal class NewsGridArticleItemViewHolder(itemView: View,
                                        val imageView: ImageView?,
                                        val kickerView: TextView,
                                        val kickerContainer: View?,
                                        val titleView: TextView,
                                        val dateView: TextView,
                                        val summaryView: TextView,
                                        val textContainer: View?,
                                        val visualBackground: View?,
                                        val statusLabelBackground: View?,
                                        val statusLabelView: TextView?,
                                        val statusLabelOnlyTextView: TextView?,
                                        val bylineTextView: TextView?,
                                        val noAccessIndicatorImageView: ImageView?,
                                        val imageLoader: NewsFeedFrontImageLoader?
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * Holds only title and date plus the label style chosen from the width at creation.
     */
    internal class NewsGridArticleSmallListItemViewHolder(itemView: View,
                                                 val titleView: TextView,
                                                 val dateView: TextView,
                                                 val statusLabelStyle: TextViewStyle
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * Shared by feed title, section and small list headers, each with its own layout.
     */
    internal class NewsGridHeaderItemViewHolder(itemView: View,

                                                val sectionTitle: TextView
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * Used for row breakers, which bind nothing.
     */
    internal class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The container itself is the item view; banners are added to and removed from it as they bind
     * and recycle.
     */
    internal class BannerAdViewHolder(val adContainerView: FrameLayout) : RecyclerView.ViewHolder(adContainerView)
}
