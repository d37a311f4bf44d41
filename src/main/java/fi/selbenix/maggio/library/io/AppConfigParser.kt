/*
 * Turns an app configuration JSON string into typed settings and stores them on a caller-supplied
 * AppConfig. parse runs four stages in a fixed order: colours, UI (which reads the tab-bar colours
 * the first stage stored), per-tab news feed settings and then settings flags. News list styling
 * is layered: a tab's own display_config overrides the shared default under "news", which
 * overrides the built-in fallback JSON, with merging done by mergeJSONDict. Colour strings pass
 * through getColorString, which reorders eight-digit values from RRGGBBAA to AARRGGBB, and a
 * missing key keeps the given fallback. Any exception ends parsing and is only logged, so stages
 * that already ran keep their results.
 */
package fi.selbenix.maggio.library.io

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.model.TextViewStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListCellStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.ReaderColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.TabBarColorConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.maggio.library.ui.view.styles.typefaceFromName
import fi.selbenix.richiekit.Log

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the Context only to resolve colour resources used as fallbacks; each parse call writes
 * into the AppConfig it is given, and the parser keeps no other state between calls.
 */
class AppConfigParser(private val context: Context) {

    /**
     * Last-resort display_config for news lists. It has every key that
     * parseNewsDisplayConfiguration and parseCellStyle read with throwing getters, so those reads
     * cannot fail after merging unless a higher layer replaces a value with one of the wrong type.
     * Colours here are six hex digits, which getColorString turns into "#RRGGBB".
     */
    private val defaultNewsListDisplayConfig = """{
               "display_config": {
                  "list_layout_type": "single_column",
                  "show_section_titles": false,
                  "cell_styles": {
                     "common": {
                        "background_color": "ffffff",
                        "section_divider_background_color": "007aff",
                        "title_color": "000000",
                        "title_font_name": "default-bold",
                        "date_color": "999999",
                        "date_font_name": "default",
                        "summary_color": "333333",
                        "summary_font_name": "default",
                        "kicker_color": "007aff",
                        "kicker_font_name": "default-bold",
                        "status_label_color": "ff2d55",
                        "status_label_font_name": "default-bold",
                        "byline_color": "ffffff",
                        "byline_font_name": "default-bold",
                        "feed_title_font_name": "default-bold",
                        "feed_title_color": "7f7f7f",
                        "list_group_title_font_name": "default-bold",
                        "list_group_title_color": "007aff",
                        "list_item_title_font_name": "default-bold",
                        "list_item_title_color": "000000",
                        "list_item_date_font_name": "default-monospaced-digits",
                        "list_item_date_color": "999999",
                        "section_divider_title_font_name": "default-bold",
                        "section_divider_title_color": "000000",
                        "feature_background_color": "e0e0e0"
                     },
                     "compact": {
                        "title_font_size": 16,
                        "date_font_size": 11,
                        "summary_font_size": 13,
                        "kicker_font_size": 12,
                        "byline_font_size": 12,
                        "status_label_font_size": 14,
                        "status_label_overlay_font_size": 13,
                        "list_group_title_font_size": 10,
                        "feed_title_font_size": 12,
                        "list_item_title_font_size": 12,
                        "list_item_date_font_size": 12,
                        "section_divider_title_font_size": 16
                     },
                     "regular": {
                        "title_font_size": 22,
                        "date_font_size": 11,
                        "summary_font_size": 15,
                        "kicker_font_size": 12,
                        "byline_font_size": 12,
                        "status_label_font_size": 14,
                        "status_label_overlay_font_size": 13,
                        "list_group_title_font_size": 10,
                        "feed_title_font_size": 12,
                        "list_item_title_font_size": 12,
                        "list_item_date_font_size": 12,
                        "section_divider_title_font_size": 16
                     }
                  }
               }
}""".trimIndent()

    /**
     * Writes colorsConfiguration, appUiConfiguration, each news tab's list and article settings,
     * and shouldHideNewsDownloadSettings into appConfig; it returns nothing and reports failure
     * only through the log.
     */
    fun parse(json: String, appConfig: AppConfig) {
        try {
            // Malformed JSON throws here, before any stage runs, so appConfig is left exactly as
            // it came in.
            val appConfigJSONObject = JSONObject(json)

            // Colours must come first: parseUIConfiguration reads
            // appConfig.colorsConfiguration.tabBarColorConfiguration to colour the tab-bar titles.
            parseColorsConfiguration(appConfig, appConfigJSONObject)
            parseUIConfiguration(appConfig, appConfigJSONObject)

            // The root "news" object supplies both the shared default news_list_config and the
            // fallback layer for article display settings; it may be null, which every later
            // helper accepts.
            val newsListConfiguration = getJSONObject("news", appConfigJSONObject)
            // If tabs_configuration is absent, the tab configurations are skipped, but
            // parseSettings still runs.
            val tabsConfigurations = getJSONArray("tabs_configuration", appConfigJSONObject)
            if (tabsConfigurations != null) {
                parseTabConfigs(appConfig, newsListConfiguration, tabsConfigurations)
            }

            parseSettings(appConfig, appConfigJSONObject)
        } catch (e: Exception) {
            // Swallowed after logging, so a failing stage (for example a missing tab entry or an
            // unparseable colour) skips every later stage, while fields set by earlier stages stay
            // in place.
            Log.error(e)
        }
    }

    /**
     * Requires appConfig.tabConfigurations to be filled already, in the same order as the JSON
     * tabs_configuration array, because entries are matched by position.
     */
    private fun parseTabConfigs(appConfig: AppConfig, newsListConfiguration: JSONObject?, tabsConfigurations: JSONArray) {
        // Tabs without a newsFeedConfig are skipped, and their JSON entries are never read.
        appConfig.tabConfigurations.forEachIndexed { index, tabConfiguration ->
            val newsFeedConfig = tabConfiguration.newsFeedConfig
            if (newsFeedConfig != null) {
                // Uses the tab's index into the JSON array; if the array is shorter than the tab
                // list this throws, and parse's catch ends the whole parse.
                val tabConfigurationJSONObject = tabsConfigurations.getJSONObject(index)
                val newsFeedConfigJSONObject = getJSONObject("news_feed_config", tabConfigurationJSONObject)
                val newsListConfigJSONObject = getJSONObject("news_list_config", newsFeedConfigJSONObject)

                // The shared default list config is looked up again for each news tab, and it is
                // null when the root has no "news" object or that object has no news_list_config.
                val newsDefaultListConfigJSONObject = getJSONObject("news_list_config", newsListConfiguration)

                // Both list and article settings are replaced on the existing newsFeedConfig
                // object rather than building a new one.
                newsFeedConfig.listConfiguration = parseNewsListConfig(newsDefaultListConfigJSONObject, newsListConfigJSONObject)

                // Article settings merge the tab's news_feed_config over the whole root "news"
                // object, not over news_list_config.
                newsFeedConfig.articlesDisplayConfiguration = parseArticlesDisplayConfig(newsFeedConfigJSONObject, newsListConfiguration)
            }
        }
    }

    /**
     * Builds the list configuration from three layers; for example, if a tab sets only
     * cell_styles.common.title_color to "ff0000", titles become red while every size and other
     * colour comes from the shared default or, failing that, the fallback.
     */
    private fun parseNewsListConfig(
            newsDefaultListConfigJSONObject: JSONObject?,
            newsListConfigJSONObject: JSONObject?
    ): NewsListConfiguration {
        val defaultNewsListConfig = getJSONObject("display_config", newsDefaultListConfigJSONObject)
        // Parsed anew on each call, so objects that mergeJSONDict returns unchanged from the
        // fallback are never shared between tabs.
        val fallbackDisplayConfiguration = JSONObject(defaultNewsListDisplayConfig).getJSONObject("display_config")

        // The inner merge lays the shared default over the fallback, and the outer merge lays the
        // tab's own display_config over that result.
        val newsListDisplayConfiguration = parseNewsDisplayConfiguration(
                mergeJSONDict(
                        getJSONObject("display_config", newsListConfigJSONObject),
                        mergeJSONDict(defaultNewsListConfig, fallbackDisplayConfiguration)
                )
        )

        // The merge includes the non-null fallback, so its result is never null and
        // parseNewsDisplayConfiguration returns a value; this assertion does not throw here.
        return NewsListConfiguration(newsListDisplayConfiguration!!)
    }

    /**
     * Returns null only for null input; otherwise any required key that is missing or of the wrong
     * type throws a JSONException.
     */
    private fun parseNewsDisplayConfiguration(jsonDisplayObject: JSONObject?): NewsListDisplayConfiguration? {
        if (jsonDisplayObject == null) {
            return null
        }

        val listLayoutType = jsonDisplayObject.getString("list_layout_type")
        val showSectionTitles = jsonDisplayObject.getBoolean("show_section_titles")
        // An optional list background that falls back to transparent; its colour string goes
        // through getColorString like the others.
        val listBackgroundColor = if (jsonDisplayObject.has("list_background_color"))
            Color.parseColor(getColorString("list_background_color", jsonDisplayObject)) else Color.TRANSPARENT

        // Compact and regular styles are each merged over "common", so keys shared by both size
        // classes, such as colours and font names, need to be written only once.
        val jsonCellStyles = getJSONObject("cell_styles", jsonDisplayObject)
        val commonCellStyle = getJSONObject("common", jsonCellStyles)
        // The non-null assertion holds because the fallback layer supplies both "compact" and
        // "common", and merging with one non-null side never gives null.
        val compactCellStyle = mergeJSONDict(
                getJSONObject("compact", jsonCellStyles),
                commonCellStyle
        )!!
        val regularCellStyle = mergeJSONDict(
                getJSONObject("regular", jsonCellStyles),
                commonCellStyle
        )!!

        return NewsListDisplayConfiguration(listLayoutType, listBackgroundColor, showSectionTitles,
                parseCellStyle(compactCellStyle), parseCellStyle(regularCellStyle))
    }

    /**
     * Reads one size class of cell style, where almost every key is required and read with
     * throwing getters; only uppercase_kicker and no_access_item_asset are optional.
     */
    private fun parseCellStyle(cellStyle: JSONObject): NewsListCellStyleConfiguration {
        val backgroundColor = Color.parseColor(getColorString("background_color", cellStyle))
        val feedTitleFontName = cellStyle.getString("feed_title_font_name")
        // Sizes are read as doubles and narrowed, so JSON integers such as 16 and fractions such
        // as 15.5 are both accepted.
        val feedTitleFontSize = cellStyle.getDouble("feed_title_font_size").toFloat()
        val feedTitleColor = Color.parseColor(getColorString("feed_title_color", cellStyle))
        val titleFontName = cellStyle.getString("title_font_name")
        val titleFontSize = cellStyle.getDouble("title_font_size").toFloat()
        val titleColor = Color.parseColor(getColorString("title_color", cellStyle))
        val dateFontName = cellStyle.getString("date_font_name")
        val dateFontSize = cellStyle.getDouble("date_font_size").toFloat()
        val dateColor = Color.parseColor(getColorString("date_color", cellStyle))
        val summaryFontName = cellStyle.getString("summary_font_name")
        val summaryFontSize = cellStyle.getDouble("summary_font_size").toFloat()
        val summaryColor = Color.parseColor(getColorString("summary_color", cellStyle))
        val kickerFontName = cellStyle.getString("kicker_font_name")
        val kickerFontSize = cellStyle.getDouble("kicker_font_size").toFloat()
        val kickerColor = Color.parseColor(getColorString("kicker_color", cellStyle))
        val statusLabelFontName = cellStyle.getString("status_label_font_name")
        val statusLabelFontSize = cellStyle.getDouble("status_label_font_size").toFloat()
        val statusLabelOverlayFontSize = cellStyle.getDouble("status_label_overlay_font_size").toFloat()
        // Only the integer 1 makes this true when the key is present; any other integer, such as 0
        // or 2, gives false, and a missing key gives true.
        val uppercaseKicker = if (cellStyle.has("uppercase_kicker")) cellStyle.getInt("uppercase_kicker") == 1 else true

        val bylineFontName = cellStyle.getString("byline_font_name")
        val bylineFontSize = cellStyle.getDouble("byline_font_size").toFloat()
        val bylineColor = Color.parseColor(getColorString("byline_color", cellStyle))
        val listGroupTitleFontName = cellStyle.getString("list_group_title_font_name")
        val listGroupTitleFontSize = cellStyle.getDouble("list_group_title_font_size").toFloat()
        val listGroupTitleColor = Color.parseColor(getColorString("list_group_title_color", cellStyle))
        val listItemDateFontName = cellStyle.getString("list_item_date_font_name")
        val listItemDateFontSize = cellStyle.getDouble("list_item_date_font_size").toFloat()
        val listItemDateColor = Color.parseColor(getColorString("list_item_date_color", cellStyle))
        val listItemTitleFontName = cellStyle.getString("list_item_title_font_name")
        val listItemTitleFontSize = cellStyle.getDouble("list_item_title_font_size").toFloat()
        val listItemTitleColor = Color.parseColor(getColorString("list_item_title_color", cellStyle))
        val sectionDividerTitleFontName = cellStyle.getString("section_divider_title_font_name")
        val sectionDividerTitleFontSize = cellStyle.getDouble("section_divider_title_font_size").toFloat()
        val sectionDividerTitleColor = Color.parseColor(getColorString("section_divider_title_color", cellStyle))
        val sectionDividerBackgroundColor = Color.parseColor(getColorString("section_divider_background_color", cellStyle))
        // Gives null when the key is absent, and the value is passed through unchanged to the cell
        // style.
        val noAccessItemAsset = cellStyle.optString("no_access_item_asset", null)
        val featureBackgroundColor = Color.parseColor(getColorString("feature_background_color", cellStyle))

        val newsListFeedTitleStyleConfiguration = TextViewStyleConfiguration(feedTitleFontName, feedTitleFontSize, feedTitleColor)
        val newsListTitleStyleConfiguration = TextViewStyleConfiguration(titleFontName, titleFontSize, titleColor)
        val newsListDateStyleConfiguration = TextViewStyleConfiguration(dateFontName, dateFontSize, dateColor)
        val newsListSummaryStyleConfiguration = TextViewStyleConfiguration(summaryFontName, summaryFontSize, summaryColor)
        val newsListKickerStyleConfiguration = TextViewStyleConfiguration(kickerFontName, kickerFontSize, kickerColor, uppercaseKicker)
        // Both status label styles share one font name but take fixed colours (transparent and
        // white) instead of any colour from the JSON, and each passes true as the fourth argument.
        val newsListStatusLabelStyleConfiguration = TextViewStyleConfiguration(statusLabelFontName, statusLabelFontSize, Color.TRANSPARENT, true)
        val newsListStatusLabelOverlayStyleConfiguration = TextViewStyleConfiguration(statusLabelFontName,
                statusLabelOverlayFontSize, Color.WHITE, true)
        val newsListBylineStyleConfiguration = TextViewStyleConfiguration(bylineFontName, bylineFontSize, bylineColor, false)
        val newsListGroupTitleStyleConfiguration = TextViewStyleConfiguration(listGroupTitleFontName, listGroupTitleFontSize, listGroupTitleColor)
        val newsListItemDateStyleConfiguration = TextViewStyleConfiguration(listItemDateFontName, listItemDateFontSize, listItemDateColor)
        val newsListItemTitleStyleConfiguration = TextViewStyleConfiguration(listItemTitleFontName, listItemTitleFontSize, listItemTitleColor)
        val newsListSectionTitleStyleConfiguration = TextViewStyleConfiguration(sectionDividerTitleFontName,
                sectionDividerTitleFontSize, sectionDividerTitleColor, true)

        // The fourth argument of TextViewStyleConfiguration varies by style: the kicker takes
        // uppercaseKicker, the status label styles and the section title pass true, the byline
        // passes false, and the rest rely on the default.
        return NewsListCellStyleConfiguration(backgroundColor, sectionDividerBackgroundColor, featureBackgroundColor,
                newsListFeedTitleStyleConfiguration,
                newsListTitleStyleConfiguration, newsListDateStyleConfiguration, newsListSummaryStyleConfiguration,
                newsListKickerStyleConfiguration, newsListStatusLabelStyleConfiguration, newsListStatusLabelOverlayStyleConfiguration,
                newsListGroupTitleStyleConfiguration, newsListItemDateStyleConfiguration, newsListItemTitleStyleConfiguration,
                newsListSectionTitleStyleConfiguration, newsListBylineStyleConfiguration, noAccessItemAsset)
    }

    /**
     * Starts from built-in defaults and overrides each one only when the merged JSON has the key,
     * so an absent or null input gives a configuration made entirely of defaults.
     */
    private fun parseArticlesDisplayConfig(newsFeedConfigJSONObject: JSONObject?, rootJSONObject: JSONObject?): NewsArticlesDisplayConfiguration {
        // Colours are kept as "#…" strings until the return statement, so a value taken from JSON
        // and a default both pass through Color.parseColor the same way.
        var tintColor = "#000000"
        var foregroundColor = "#4A4A4A"
        var dividerColor = "#EBEBEB"
        var articleCloseMode = ArticleCloseMode.CLOSE_BUTTON.value
        var showArticleCounter = false
        // Resource defaults for the pay meter strip, used when article_display or its colour keys
        // are missing.
        var paymeterBackgroundColor = ContextCompat.getColor(context, R.color.m_paywall_meter_strip_background)
        var paymeterTextColor = ContextCompat.getColor(context, R.color.m_paywall_meter_strip_text)

        // A tab's keys win over the same keys in the root "news" object; nested article_display
        // objects from both layers are merged key by key.
        val jsonObject = mergeJSONDict(newsFeedConfigJSONObject, rootJSONObject)
        if (jsonObject != null) {
            if (jsonObject.has("article_browser_tint_color")) {
                // The browser colours are read from the top level of the merged object, while
                // close mode, counter and pay meter colours live inside article_display.
                tintColor = getColorString("article_browser_tint_color", jsonObject)
            }
            if (jsonObject.has("article_browser_foreground_color")) {
                foregroundColor = getColorString("article_browser_foreground_color", jsonObject)
            }
            if (jsonObject.has("article_browser_divider_color")) {
                dividerColor = getColorString("article_browser_divider_color", jsonObject)
            }
            if (jsonObject.has("article_display")) {
                val articleDisplay = jsonObject.getJSONObject("article_display")
                if (articleDisplay.has("article_close_mode")) {
                    val value = articleDisplay.getString("article_close_mode")
                    try {
                        // The JSON value is uppercased with Locale.ROOT to match an enum constant
                        // name, so "close_button" selects CLOSE_BUTTON whatever the device locale
                        // is.
                        articleCloseMode = ArticleCloseMode.valueOf(value.uppercase(Locale.ROOT)).value
                    } catch (exception: Exception) {
                        // An unknown mode is only logged, and the CLOSE_BUTTON default stays.
                        Log.warn("article_close_mode = $value not supported")
                    }
                }
                if (articleDisplay.has("show_article_counter")) {
                    showArticleCounter = articleDisplay.getBoolean("show_article_counter")
                }
                // The current value is passed as the fallback, so a missing key keeps the resource
                // colour set above.
                paymeterBackgroundColor = getColorWithFallBack("paymeter_background_color", articleDisplay, paymeterBackgroundColor)
                paymeterTextColor = getColorWithFallBack("paymeter_text_color", articleDisplay, paymeterTextColor)
            }
        }

        return NewsArticlesDisplayConfiguration(
                Color.parseColor(tintColor),
                Color.parseColor(foregroundColor),
                Color.parseColor(dividerColor),
                showArticleCounter,
                paymeterBackgroundColor,
                paymeterTextColor,
                articleCloseMode)
    }

    /**
     * Every key is optional: each colour falls back to an app resource colour or to transparent,
     * and the assembled AppColorConfiguration replaces appConfig.colorsConfiguration in a single
     * assignment at the end.
     */
    private fun parseColorsConfiguration(appConfig: AppConfig, jsonRoot: JSONObject) {
        // A key that is present is always parsed, never replaced by the fallback; a present value
        // of the wrong length turns into black in getColorString.
        val newsListTitleColor = getColorWithFallBack("news_title_color", jsonRoot, ContextCompat.getColor(context, R.color.m_latest_issues_news_title_color))
        val libraryTintColor = getColorWithFallBack("library_tint_color", jsonRoot, ContextCompat.getColor(context, R.color.m_default_color_accent))
        val newsBackgroundColor = getColorWithFallBack("news_background_color", jsonRoot, Color.TRANSPARENT)
        val issueTitleColor = getColorWithFallBack("thumbnail_title_color", jsonRoot, ContextCompat.getColor(context, R.color.m_main_latest_issues_issue_title_color))

        val libraryBackgroundColor = getColorWithFallBack("library_background_color", jsonRoot, ContextCompat.getColor(context, R.color.m_window_bg_color))
        val productBackgroundColor = getColorWithFallBack("product_background_color", jsonRoot, Color.TRANSPARENT)

        val primaryButtonTextColor = getColorWithFallBack("primary_button_text_color", jsonRoot, ContextCompat.getColor(context, R.color.m_button_text))
        val primaryButtonTintColor = getColorWithFallBack("primary_button_tint_color", jsonRoot, ContextCompat.getColor(context, R.color.m_button_background))
        val purchaseButtonTextColor = getColorWithFallBack("purchase_button_text_color", jsonRoot, ContextCompat.getColor(context, R.color.m_special_button_text))
        val purchaseTintColor = getColorWithFallBack("purchase_button_tint_color", jsonRoot, ContextCompat.getColor(context, R.color.m_special_button_background))
        val mainLatestIssuesBackgroundColor = getColorWithFallBack("main_issues_background_color", jsonRoot,
                ContextCompat.getColor(context, R.color.m_main_latest_issues_gradient_background_2))
        val secondaryIssuesTitleColor = getColorWithFallBack("secondary_issues_title_color", jsonRoot,
                ContextCompat.getColor(context, R.color.m_secondary_latest_issues_title_color))
        val issueDetailBackgroundColor = getColorWithFallBack("issue_detail_background_color", jsonRoot, Color.TRANSPARENT)
        val primaryButtonBackgroundColor = getColorWithFallBack("primary_button_background_color", jsonRoot, Color.TRANSPARENT)
        val purchaseButtonBackgroundColor = getColorWithFallBack("purchase_button_background_color", jsonRoot, Color.TRANSPARENT)
        val secondaryIssuesBackgroundColor = getColorWithFallBack("secondary_issues_background_color", jsonRoot, Color.TRANSPARENT)
        val primaryButtonDisabledTextColor = getColorWithFallBack("primary_button_disabled_text_color", jsonRoot,
                ContextCompat.getColor(context, R.color.m_button_text))
        val purchaseButtonDisabledTextColor = getColorWithFallBack("purchase_button_disabled_text_color", jsonRoot,
                ContextCompat.getColor(context, R.color.m_special_button_text))
        val librarySegmentedControlTintColor = getColorWithFallBack("library_segmented_control_tint_color", jsonRoot,
                ContextCompat.getColor(context, R.color.m_default_color_accent))
        val primaryButtonHighlightedTextColor = getColorWithFallBack("primary_button_highlighted_text_color", jsonRoot,
                ContextCompat.getColor(context, R.color.m_button_text))
        val purchaseButtonHighlightedTextColor = getColorWithFallBack("purchase_button_highlighted_text_color", jsonRoot,
                ContextCompat.getColor(context, R.color.m_special_button_text))

        val tabBarBackgroundColor = getColorWithFallBack("tab_bar_background_color", jsonRoot,
                ContextCompat.getColor(context, R.color.m_tab_bar_background))
        val tabBarTintColor = getColorWithFallBack("tab_bar_tint_color", jsonRoot,
                ContextCompat.getColor(context, R.color.m_tab_bar_title))
        val tabBarSelectionViewColor = getColorWithFallBack("tab_bar_selection_view_color", jsonRoot,
                ContextCompat.getColor(context, R.color.m_tab_bar_indicator))
        val tabBarSelectedItemTitleColor = getColorWithFallBack("tab_bar_selected_item_title_color", jsonRoot,
                ContextCompat.getColor(context, R.color.m_tab_bar_title))
        val tabBarSelectedItemTintColor = getColorWithFallBack("tab_bar_selected_item_tint_color", jsonRoot,
                ContextCompat.getColor(context, R.color.m_tab_bar_indicator))
        val tabBarUnselectedItemTintColor = getColorWithFallBack("tab_bar_unselected_item_tint_color", jsonRoot,
                ContextCompat.getColor(context, R.color.m_tab_bar_title_unselected))
        val tabBarUnselectedItemTitleColor = getColorWithFallBack("tab_bar_unselected_item_title_color", jsonRoot,
                ContextCompat.getColor(context, R.color.m_tab_bar_title_unselected))
        val tabBarSelectionViewBackgroundColor = getColorWithFallBack("tab_bar_selection_view_background_color", jsonRoot,
                Color.TRANSPARENT)

        // The gradient list is never empty when the key is absent, since it then holds one
        // transparent entry, but a present, empty array leaves it empty.
        val backgroundGradientColors: MutableList<Int> = ArrayList()
        if (jsonRoot.has("main_issues_background_gradient_colors")) {
            val gradientColorsArray = getJSONArray("main_issues_background_gradient_colors", jsonRoot)
            val length = gradientColorsArray?.length() ?: 0
            for (i in 0 until length) {
                // Each entry only gets "#" in front and skips getColorString, so an eight-digit
                // entry is read by Color.parseColor as AARRGGBB, without the reordering that other
                // colour keys get.
                backgroundGradientColors.add(Color.parseColor("#" + gradientColorsArray!!.getString(i)))
            }
        } else {
            backgroundGradientColors.add(Color.TRANSPARENT)
        }

        val tabBabConfiguration = TabBarColorConfiguration(
                tabBarBackgroundColor,
                tabBarTintColor,
                tabBarSelectionViewColor,
                tabBarSelectedItemTitleColor,
                tabBarSelectedItemTintColor,
                tabBarUnselectedItemTintColor,
                tabBarUnselectedItemTitleColor,
                tabBarSelectionViewBackgroundColor
        )

        // Reader colours come from a nested "maggio_reader" object rather than from the root keys.
        val readerColorConfiguration = parseReaderColorsConfiguration(jsonRoot)

        appConfig.colorsConfiguration = AppColorConfiguration(newsListTitleColor, libraryTintColor, newsBackgroundColor,
                issueTitleColor, libraryBackgroundColor, productBackgroundColor, primaryButtonTextColor, primaryButtonTintColor,
                purchaseButtonTextColor, purchaseTintColor, mainLatestIssuesBackgroundColor, secondaryIssuesTitleColor,
                issueDetailBackgroundColor, primaryButtonBackgroundColor, purchaseButtonBackgroundColor, secondaryIssuesBackgroundColor,
                primaryButtonDisabledTextColor, purchaseButtonDisabledTextColor,
                librarySegmentedControlTintColor, primaryButtonHighlightedTextColor, purchaseButtonHighlightedTextColor,
                backgroundGradientColors.toIntArray(), tabBabConfiguration, readerColorConfiguration)
    }

    /**
     * Reads the active spread tint from maggio_reader.active_spread_tint_color and uses the spread
     * selection frame resource colour when the object or the key is missing.
     */
    private fun parseReaderColorsConfiguration(jsonRoot: JSONObject): ReaderColorConfiguration {
        val defaultColor = ContextCompat.getColor(context, R.color.m_spread_selection_frame_color)
        // Both checks are needed because getJSONObject throws when maggio_reader is absent, so the
        // nested object is read only after has() confirms it exists.
        val activeSpreadTintColor = if (jsonRoot.has("maggio_reader") && jsonRoot.getJSONObject("maggio_reader").has("active_spread_tint_color")) {
            getColorWithFallBack("active_spread_tint_color", jsonRoot.getJSONObject("maggio_reader"),
                    ContextCompat.getColor(context, R.color.m_spread_selection_frame_color))
        } else defaultColor
        return ReaderColorConfiguration(activeSpreadTintColor)
    }

    /**
     * Requires appConfig.colorsConfiguration to be set already, since the tab-bar title colours
     * come from it; parse calls parseColorsConfiguration first for that reason.
     */
    private fun parseUIConfiguration(appConfig: AppConfig, jsonObject: JSONObject) {
        // Missing numbers fall back to 2, 20 and, below, 18.0 for both title font sizes; these
        // values are stored as given, with no unit conversion here.
        val tabBarSelectionViewHeight = jsonObject.optInt("tab_bar_selection_view_height", 2)
        val tabBarViewBottomPadding = jsonObject.optInt("tab_bar_view_bottom_padding", 20)
        // A null fallback lets a missing name or weight reach typefaceWith as null, which picks
        // the weight-based sans-serif face.
        val tabBarSelectedItemTitleFontName = jsonObject.optString("tab_bar_selected_item_title_font_name", null)
        val tabBarSelectedItemTitleFontSize = jsonObject.optDouble("tab_bar_selected_item_title_font_size", 18.0).toFloat()
        val tabBarSelectedItemTitleFontWeight = jsonObject.optString("tab_bar_selected_item_title_font_weight", null)
        val tabBarUnselectedItemTitleFontName = jsonObject.optString("tab_bar_unselected_item_title_font_name", null)
        val tabBarUnselectedItemTitleFontSize = jsonObject.optDouble("tab_bar_unselected_item_title_font_size", 18.0).toFloat()
        val tabBarUnselectedItemTitleFontWeight = jsonObject.optString("tab_bar_unselected_item_title_font_weight", null)

        // The typeface is passed as a lambda that captures the name and weight, so typefaceWith
        // does not run in this method and no Typeface is created here.
        val tabBarSelectedItemTitleStyle = TextViewStyle(
                { typefaceWith(tabBarSelectedItemTitleFontName, tabBarSelectedItemTitleFontWeight) },
                tabBarSelectedItemTitleFontSize,
                appConfig.colorsConfiguration.tabBarColorConfiguration.tabBarSelectedItemTitleColor,
                false
        )
        val tabBarUnselectedItemTitleStyle = TextViewStyle(
                { typefaceWith(tabBarUnselectedItemTitleFontName, tabBarUnselectedItemTitleFontWeight) },
                tabBarUnselectedItemTitleFontSize,
                appConfig.colorsConfiguration.tabBarColorConfiguration.tabBarUnselectedItemTitleColor,
                false
        )

        appConfig.appUiConfiguration = AppUiConfiguration(
                tabBarSelectionViewHeight,
                tabBarViewBottomPadding,
                tabBarSelectedItemTitleStyle,
                tabBarUnselectedItemTitleStyle
        )
    }

    private fun typefaceWith(fontName: String?, fontWeight: String?): Typeface {
        // An explicit font name wins over the weight. A null or unrecognised weight gives the
        // regular sans-serif face, and every branch except bold uses the NORMAL style.
        if (fontName != null) {
            return typefaceFromName(fontName)
        } else {
            return when (fontWeight) {
                "regular" -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
                "bold" -> Typeface.create("sans-serif", Typeface.BOLD)
                "light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
                "thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
                else -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
            }
        }
    }

    /**
     * Gives null when the parent is null or lacks the key, which lets calls be chained through
     * optional levels; a present value that is not an object still throws JSONException.
     */
    private fun getJSONObject(key: String, jsonObject: JSONObject?): JSONObject? {
        return if (jsonObject == null){
            null
        } else if (jsonObject.has(key)) {
            jsonObject.getJSONObject(key)
        } else null
    }

    /**
     * Same null-tolerant lookup as getJSONObject, but for arrays; a present non-array value throws
     * JSONException.
     */
    private fun getJSONArray(key: String, jsonObject: JSONObject?): JSONArray? {
        return if (jsonObject == null){
            null
        } else if (jsonObject.has(key)) {
            jsonObject.getJSONArray(key)
        } else null
    }

    // Values in first win over second; nested objects present in both are merged recursively.
    private fun mergeJSONDict(first: JSONObject?, second: JSONObject?): JSONObject? {
        // Gives null only when both sides are null; when exactly one is null, that other object is
        // returned itself, not a copy.
        if (first == null && second == null) {
            return null
        }
        if (first == null) {
            return second
        }
        if (second == null) {
            return first
        }

        // A LinkedHashSet keeps the first object's key order and then adds keys found only in the
        // second, with no duplicates.
        val keys = LinkedHashSet<String>()
        for (key in first.keys().asSequence()) {
            keys.add(key)
        }
        for (key in second.keys().asSequence()) {
            keys.add(key)
        }

        val merged = JSONObject()
        for (key in keys) {
            // JSONObject.get never returns null for a key that has() reports, so a null here means
            // the key is absent from that side; an explicit JSON null in first still counts as
            // present and wins.
            var firstItem = if (first.has(key)) first.get(key) else null
            val secondItem = if (second.has(key)) second.get(key) else null
            if (firstItem != null) {
                // Recursion happens only when the first value is an object and the second side has
                // the key; arrays and plain values from first replace those from second entirely.
                // For example, first {a:1, s:{x:1}} and second {b:2, s:{y:2}} give {a:1, s:{x:1,
                // y:2}, b:2}.
                if (firstItem.javaClass == JSONObject::class.java && secondItem != null) {
                    firstItem = mergeJSONDict(firstItem as JSONObject, secondItem as JSONObject)
                }
                merged.put(key, firstItem)
            } else {
                merged.put(key, secondItem)
            }
        }
        return merged
    }

    /**
     * Converts a stored colour to the "#…" form that Color.parseColor accepts; the characters
     * themselves are not checked here, so non-hex digits make parseColor throw
     * IllegalArgumentException later.
     */
    private fun getColorString(key: String, jsonObject: JSONObject): String {
        val color: String = jsonObject.getString(key)
        // Only the length picks the format, so a value that already starts with "#", such as
        // "#ffffff" (seven characters), falls to the else branch and becomes black.
        when (color.length) {
            6 -> {
                // RGB format
                return "#$color"
            }
            8 -> {
                // RGBA format
                // reversed RGBA -> ARGB
                val alpha = color.subSequence(color.length - 2, color.length)
                // For example, "ff000080" splits into alpha "80" and rgb "ff0000", giving
                // "#80ff0000", red at about half opacity.
                val rgb = color.subSequence(0, color.length - 2)
                return "#$alpha$rgb"
            }
            else -> {
                // An unsupported length is logged, and opaque black is returned in place of
                // throwing, so parsing goes on.
                Log.warn("color not supported = $color")
                return "#000000"
            }
        }
    }

    /**
     * The fallback is used only when the key is absent; a present value is always converted, so a
     * malformed one gives black or throws rather than reverting to the fallback.
     */
    private fun getColorWithFallBack(key: String, jsonObject: JSONObject, color: Int): Int {
        var retColor = color
        if (jsonObject.has(key)) {
            retColor = Color.parseColor(getColorString(key, jsonObject))
        }
        return retColor
    }

    /**
     * An explicit hide_news_download_settings value wins; without it, the settings are hidden
     * exactly when appConfig reports no dedicated news tabs.
     */
    private fun parseSettings(appConfig: AppConfig, jsonRoot: JSONObject) {
        // This runs last, so it is skipped whenever an earlier stage throws, and the previous
        // value of the flag then remains.
        appConfig.shouldHideNewsDownloadSettings = if (jsonRoot.has("hide_news_download_settings")) {
            jsonRoot.getBoolean("hide_news_download_settings")
        } else !appConfig.hasDedicatedNewsTabs()
    }
}
