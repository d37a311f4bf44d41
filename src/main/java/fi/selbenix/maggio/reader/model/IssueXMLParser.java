/*
 * Reads an issue's XML metadata from a stream into an Issue with its articles, pages, page
 * orientations, HTML overlays and ad records, using one XmlPullParser passed down a chain of
 * recursive-descent methods. parse enters parsePrivate, which moves the parser onto the root and
 * calls parseIssueWithParser; the items element goes to parseArticles, each page to parsePage, and
 * objects_positioned through parseObjectsPositioned to parseObject. Each nested method starts on
 * its element's start tag and returns with the parser on the matching end tag, so the caller's
 * loop resumes right after that element. A HashMap of ad records keyed by tag is created per items
 * element and filled while pages are parsed, and the issue's ad slot name decides whether
 * replaceable pages are dropped. Spread-layout issues get a final pass that adjusts ad page
 * orientations and forces spread orientations.
 */
package fi.selbenix.maggio.reader.model;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class IssueXMLParser {

    /**
     * Null namespace passed to require, so the root element is matched by name alone; namespace
     * processing is also turned off in parsePrivate.
     */
    private static final String ns = null;

    /**
     * Parses published_date values made of year-month-day, 24-hour time and a numeric zone offset;
     * the US locale keeps parsing independent of the device locale. SimpleDateFormat holds mutable
     * state, and this one instance is shared by every parse on the same parser object.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);


    /**
     * Returns the parsed Issue, or null when the root issue element's attributes fail validation.
     * parsePrivate itself catches every Exception, logs it and returns null, so XML and
     * number-format errors raised while parsing also reach the caller as null rather than as the
     * XMLParsingException built here.
     */
    public Issue parse(InputStream inputStream) throws XMLParsingException {
        try {
            return parsePrivate(inputStream);
        }
        catch (Exception e) {
            Log.error("Parsing issue failed with exception", e);
            // Wraps whatever escaped parsePrivate, keeping the original exception as the cause.
            throw new XMLParsingException("XML parsing error", e);
        }
    }

    // IMPORTANT: We're closing the InputStream that is passed in in any case
    private Issue parsePrivate(InputStream inputStream) throws org.xmlpull.v1.XmlPullParserException, IOException, XMLParsingException {
        try {
            // A fresh pull parser per call, so no parser state outlives one parse.
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(inputStream, null);
            // Moves from START_DOCUMENT to the root start tag, which parseIssueWithParser then
            // requires to be issue.
            parser.nextTag();

            return parseIssueWithParser(parser);

        }
        catch (Exception e) {
            // The failure is logged here and control falls through to the null return once the
            // stream is closed.
            Log.error("Parsing issue failed with exception", e);
        }
        finally {
            try {
                // Runs on success and failure alike; a failing close is only logged, so it cannot
                // replace the Issue being returned.
                inputStream.close();
            }
            catch (Exception e) {
                Log.error("Closing issue InputStream failed with exception", e);
            }
        }
        return null;
    }

    private String parseFilePath(String fpath) throws org.xmlpull.v1.XmlPullParserException, IOException, XMLParsingException {
        String prefix = "file://";
        if (!fpath.startsWith(prefix)) {
            return null;
        }
        fpath = fpath.substring(prefix.length());
        return fpath;
    }

    /**
     * A missing attribute counts as false; present values go through parseBoolean, so true and
     * positive integers count as true.
     */
    private boolean getBooleanAttribute(XmlPullParser parser, String name) {
        final String sValue = parser.getAttributeValue(null, name);
        return sValue != null && parseBoolean(sValue);
    }

    /**
     * Parses one page element starting on its own start tag, so the first loop pass sees that page
     * tag and reads its flags. Orientation blocks (verticalpage, horizontalpage) set
     * currentPageOrientation, and the file-path children inside a block are attached to that
     * orientation's lazily created PageFileReference. Returns null instead of the page when it is
     * marked replaceable by customized ads and ad replacement is enabled; the caller then leaves
     * it out. Reaching END_DOCUMENT before the closing page tag throws.
     */
    private Page parsePage(XmlPullParser parser, HashMap<String, AdInfo> adInfos, boolean adReplacementEnabled) throws org.xmlpull.v1.XmlPullParserException, IOException, XMLParsingException {

        parser.require(XmlPullParser.START_TAG, null, "page");

        Page page = new Page();

        // The orientation block currently open; null outside verticalpage/horizontalpage, which
        // makes file-path elements there throw.
        PageOrientation currentPageOrientation = null;
        boolean pageReplacableWithAd = false;

        // Left only through the returns on the closing page tag; each nested parse call leaves the
        // parser on its element's end tag for next() to step past.
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            switch (eventType) {

                case XmlPullParser.START_TAG: {
                    final String name = parser.getName();
                    if (name.equals("guid")) {
                        page.setGuid(parseText(parser));
                    }
                    else if (name.equals("analytics_id")) {
                        page.setAnalyticsID(parseText(parser));
                    }
                    else if (name.equals("page")) {
                        // Read from the page start tag itself, which the first loop iteration
                        // sees.
                        pageReplacableWithAd = getBooleanAttribute(parser, "replaceable_by_customized_ads");
                        page.setNoAdsAfter(getBooleanAttribute(parser, "no_ads_after"));
                    }
                    else if (name.equals("verticalpage")) {
                        PageOrientation pageOrientation = getPageOrientation(parser, Issue.Orientation.PORTRAIT);
                        currentPageOrientation = pageOrientation;
                        page.setPortraitPageOrientation(pageOrientation);
                    }
                    else if (name.equals("horizontalpage")) {
                        PageOrientation pageOrientation = getPageOrientation(parser, Issue.Orientation.LANDSCAPE);
                        currentPageOrientation = pageOrientation;
                        page.setLandscapePageOrientation(pageOrientation);
                    }
                    else if (name.equals("ppreview")) {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                        String fpath = parseFilePath(parseText(parser));
                        PageFileReference r = currentPageFileReference(currentPageOrientation);
                        r.setFilePath(fpath);
                    }
                    else if (name.equals("content_data")) {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                        String fpath = parseFilePath(parseText(parser));
                        PageFileReference r = currentPageFileReference(currentPageOrientation);
                        r.setContentDataPath(fpath);
                    }
                    else if (name.equals("objects_positioned")) {
                        if (currentPageOrientation == null) {
                            throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
                        }
                        // Consumes everything through the closing objects_positioned tag, so its
                        // object children never reach this loop.
                        parseObjectsPositioned(parser, currentPageOrientation, adInfos);
                    }
                    else if (name.equals("mdf")) {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                        String fpath = parseFilePath(parseText(parser));
                        PageFileReference r = currentPageFileReference(currentPageOrientation);
                        r.setMdfPath(fpath);
                    }
                    else if (name.equals("bitmap_store")) {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                        String fpath = parseFilePath(parseText(parser));
                        PageFileReference r = currentPageFileReference(currentPageOrientation);
                        r.setBitmapStorePath(fpath);
                    }
                    else if (name.equals("text_store")) {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                        String fpath = parseFilePath(parseText(parser));
                        PageFileReference r = currentPageFileReference(currentPageOrientation);
                        r.setTextStorePath(fpath);
                    }
                    break;
                }

                // Closing an orientation block derives the file reference type from the paths
                // gathered inside it, then clears the open orientation.
                case XmlPullParser.END_TAG: {
                    final String name = parser.getName();
                    if (name.equals("verticalpage") || name.equals("horizontalpage")) {
                        PageFileReference r = currentPageFileReference(currentPageOrientation);
                        String fpath = r.getFilePath();
                        // With no preview path, an mdf path alone marks the reference VP9,
                        // otherwise it is UNKNOWN.
                        if (fpath == null) {
                            if (r.getMdfPath() != null) {
                                r.setType(PageFileReference.PageFileReferenceType.VP9);
                            } else {
                                r.setType(PageFileReference.PageFileReferenceType.UNKNOWN);
                            }
                        } else {
                            // Type comes from the preview path's extension, e.g. pages/p1.jpg
                            // gives jpg, which typeFromFileExtension maps to a reference type.
                            String extension = MimeTypeMap.getFileExtensionFromUrl(fpath);
                            PageFileReference.PageFileReferenceType type = PageFileReference.typeFromFileExtension(extension);
                            r.setType(type);
                        }
                        // Cleared so file-path elements after the block throw, and so the check at
                        // page end holds.
                        currentPageOrientation = null;
                    }
                    else if (name.equals("page")) {
                        // An orientation still open at page end means its closing tag never came.
                        Assertions.assertTrue(currentPageOrientation == null);

                        // Both conditions are needed: replaceable pages are kept when the issue
                        // has no ad slot name.
                        if (pageReplacableWithAd && adReplacementEnabled) {
                            return null;
                        }
                        else {
                            return page;
                        }
                    }
                    break;
                }

            }
        }
        // Reached only when the document ends inside a page element.
        throw new XMLParsingException("Unexpected page parsing end reached");
    }

    /**
     * Returns the orientation's PageFileReference, creating and storing one on first use, so every
     * file-path element of one block writes into the same object. Needs a non-null orientation;
     * callers check that first.
     */
    private PageFileReference currentPageFileReference(PageOrientation currentPageOrientation) {
        if (currentPageOrientation.getPageFileReference() == null) {
            PageFileReference pageFileReference = new PageFileReference();
            currentPageOrientation.setPageFileReference(pageFileReference);
            return pageFileReference;
        } else {
            return currentPageOrientation.getPageFileReference();
        }
    }

    private void checkCurrentPageOrientationAtElement(PageOrientation currentPageOrientation, String elementName) throws XMLParsingException {
        if (currentPageOrientation == null) {
            throw new XMLParsingException("Current pageOrientation is null in '" + elementName + "' element");
        }
    }

    /**
     * Builds a PageOrientation from the element's width/height attributes, which are required, and
     * the optional original_width/original_height, which may leave the original size null.
     */
    private PageOrientation getPageOrientation(XmlPullParser parser, Issue.Orientation orientation) throws XMLParsingException {
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);
        Size size = getSizeAttributes(parser, "width", "height");
        if (size == null) {
            throw new XMLParsingException("Page size cannot be null");
        }
        pageOrientation.setPageSize(size);
        Size originalSize = getSizeAttributes(parser, "original_width", "original_height");
        pageOrientation.setOriginalPageSize(originalSize);
        return pageOrientation;
    }

    /**
     * Returns null when either attribute is absent; present values must parse as integers
     * (NumberFormatException otherwise) and lie in 1..9999, e.g. 768 by 1024 passes while 0 or
     * 10000 throws.
     */
    private Size getSizeAttributes(XmlPullParser parser, String widthAttributeName, String heightAttributeName) throws XMLParsingException {
        String sWidth = parser.getAttributeValue(null, widthAttributeName);
        String sHeight = parser.getAttributeValue(null, heightAttributeName);
        if (sWidth == null || sHeight == null) {
            return null;
        }
        int width = Integer.parseInt(sWidth);
        int height = Integer.parseInt(sHeight);
        //a safety net for bizarre sizes
        if (width <= 0 || width >= 10000 || height <= 0 || height >= 10000) {
            throw new XMLParsingException("Invalid size");
        }
        return new Size(width, height);
    }

    /**
     * Walks one objects_positioned element, handing each object start tag to parseObject and
     * returning on its own closing tag; other children are skipped.
     */
    private void parseObjectsPositioned(XmlPullParser parser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfos) throws org.xmlpull.v1.XmlPullParserException, IOException, XMLParsingException {

        parser.require(XmlPullParser.START_TAG, null, "objects_positioned");

        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            switch (eventType) {

                case XmlPullParser.START_TAG: {
                    final String name = parser.getName();
                    if (name.equals("object")) {
                        parseObject(parser, pageOrientation, adInfos);
                    }
                    break;
                }

                case XmlPullParser.END_TAG: {
                    final String name = parser.getName();
                    if (name.equals("objects_positioned")) {
                        return;
                    }
                    break;
                }

            }
        }
        // Reached only when the document ends inside objects_positioned.
        throw new XMLParsingException("Unexpected page parsing end reached");
    }

    /**
     * Collects one object element's type, root path and intrinsic size, registering any richie_ad
     * children as they appear. Only objects whose type text is htmloverlay become HtmlOverlay
     * entries, added when the object closes; other objects contribute only their ads.
     */
    private void parseObject(XmlPullParser parser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfos) throws org.xmlpull.v1.XmlPullParserException, IOException, XMLParsingException {

        parser.require(XmlPullParser.START_TAG, null, "object");

        boolean isHTMLOverlay = false;
        String rootFilePath = null;
        Size intrinsicSize = null;

        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            switch (eventType) {

                case XmlPullParser.START_TAG: {
                    final String name = parser.getName();
                    if (name.equals("type")) {
                        String type = parseText(parser);
                        if (type.equals("htmloverlay")) {
                            isHTMLOverlay = true;
                        }
                    }
                    else if (name.equals("root")) {
                        rootFilePath = parseFilePath(parseText(parser));
                    }
                    else if (name.equals("intrinsic_size")) {
                        // Both attributes are parsed as integers and must lie in 1..9999, the same
                        // range getSizeAttributes enforces.
                        String sWidth = parser.getAttributeValue(null, "width");
                        String sHeight = parser.getAttributeValue(null, "height");

                        int width = Integer.parseInt(sWidth);
                        int height = Integer.parseInt(sHeight);

                        //a safety net for bizarre sizes
                        if (width <= 0 || width >= 10000 || height <= 0 || height >= 10000) {
                            throw new XMLParsingException("Invalid size");
                        }

                        intrinsicSize = new Size(width, height);
                    }
                    else if (name.equals("richie_ad")) {
                        // size must parse as a long and url as a URL before the checks below, so a
                        // non-numeric size throws NumberFormatException and a malformed url throws
                        // MalformedURLException.
                        String adID = parser.getAttributeValue(null, "tag");
                        String sPackageURI = parser.getAttributeValue(null, "url");
                        String sSize = parser.getAttributeValue(null, "size");

                        long size = Long.parseLong(sSize);

                        URL packageURI = new URL(sPackageURI);
                        // A missing or empty tag or a size of zero or less makes the whole element
                        // invalid.
                        if (adID != null && adID.length() != 0 && size > 0) {
                            AdInfo adInfo = new AdInfo();
                            adInfo.setIdentifier(adID);
                            adInfo.setPackageURL(packageURI);
                            adInfo.setByteSize(size);
                            // Keyed by tag, so a second ad with the same tag replaces the earlier
                            // AdInfo in the shared map.
                            adInfos.put(adID, adInfo);
                            // Marks the page returned by getPage as an ad page, which the spread
                            // pass in parseIssueWithParser looks for.
                            pageOrientation.getPage().setAdID(adID);
                        }
                        else {
                            throw new XMLParsingException("Invalid '" + name + "' element, adID = '" + adID + "', url='" + sPackageURI + "', size='" + sSize + "'");
                        }
                    }
                    break;
                }

                case XmlPullParser.END_TAG: {
                    final String name = parser.getName();
                    if (name.equals("object")) {
                        // The overlay list is created on first use and stored back on the
                        // orientation.
                        if (isHTMLOverlay) {
                            HtmlOverlay htmlOverlay = new HtmlOverlay();
                            htmlOverlay.setFilePath(rootFilePath);
                            htmlOverlay.setIntrinsicSize(intrinsicSize);
                            ArrayList<HtmlOverlay> htmlOverlays = pageOrientation.getHtmlOverlays();
                            if (htmlOverlays == null) {
                                htmlOverlays = new ArrayList<>();
                            }
                            htmlOverlays.add(htmlOverlay);
                            pageOrientation.setHtmlOverlays(htmlOverlays);
                        }
                        return;
                    }
                    break;
                }

            }
        }

        // Reached only when the document ends inside an object element.
        throw new XMLParsingException("Unexpected page parsing end reached");
    }

    /**
     * Parses the items element into Articles, one per item, holding a single open article and its
     * page list at a time. Item children set article fields and must appear inside an item; pages
     * go to parsePage, which consumes the page's own guid and other children so they never reach
     * the article branches. Returns the list on the closing items tag; a nested item, an item
     * still open at that tag or a premature END_DOCUMENT throws.
     */
    private ArrayList<Article> parseArticles(XmlPullParser parser, HashMap<String, AdInfo> adInfos, boolean adReplacementEnabled) throws org.xmlpull.v1.XmlPullParserException, IOException, XMLParsingException {

        parser.require(XmlPullParser.START_TAG, null, "items");

        ArrayList<Article> articles = new ArrayList<>();
        ArrayList<Page> pages = null;

        Article article = null;

        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            switch (eventType) {

                case XmlPullParser.START_TAG: {
                    final String name = parser.getName();
                    if (name.equals("item")) {
                        if (article != null) {
                            throw new XMLParsingException("Current article is not null when starting a new one");
                        }
                        article = new Article();
                        // Articles appear in the table of contents unless an intent element says
                        // otherwise.
                        article.setShowInToc(true);
                        // A fresh page list per item, filled by page elements and handed to the
                        // article when the item closes.
                        pages = new ArrayList<>();
                    }
                    else if (name.equals("id")) {
                        if (article != null) {
                            article.setID(parseText(parser));
                        } else {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }
                    }
                    else if (name.equals("id")) {
                        if (article != null) {
                            article.setID(parseText(parser));
                        } else {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }
                    }
                    else if (name.equals("guid")) {
                        if (article != null) {
                            article.setGuid(parseText(parser));
                        } else {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }
                    }
                    else if (name.equals("category")) {
                        if (article != null) {
                            article.setKicker(parseText(parser));
                        } else {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }
                    }
                    else if (name.equals("title")) {
                        if (article != null) {
                            article.setTitle(parseText(parser));
                        } else {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }
                    }
                    else if (name.equals("description")) {
                        if (article != null) {
                            article.setShortDescription(parseText(parser));
                        } else {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }
                    }
                    else if (name.equals("author")) {
                        if (article != null) {
                            article.setAuthor(parseText(parser));
                        } else {
                            throw new XMLParsingException("No article in '" +name +"' element.");
                        }
                    }
                    else if (name.equals("intent")) {
                        if (article != null) {
                            String intent = parseText(parser);
                            // Only the exact value not_shown_in_toc hides the article; any other
                            // text, including the empty string, shows it.
                            boolean showInTOC = intent == null || !intent.equals("not_shown_in_toc");
                            article.setShowInToc(showInTOC);
                        } else {
                            throw new XMLParsingException("No article in '" +name +"' element.");
                        }
                    }
                    else if (name.equals("spread_layout")) {
                        if (article != null) {
                            String intent = parseText(parser);
                            // right puts the article's first page on the right side of a spread;
                            // any other value sets DEFAULT.
                            if (intent != null && intent.equals("right")) {
                                article.setSpreadLayoutMode(Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT);
                            } else {
                                article.setSpreadLayoutMode(Article.SpreadLayoutMode.DEFAULT);
                            }
                        } else {
                            throw new XMLParsingException("No article in '" +name +"' element.");
                        }
                    }
                    else if (name.equals("author")) {
                        if (article != null) {
                            article.setAuthor(parseText(parser));
                        } else {
                            throw new XMLParsingException("No article in '" +name +"' element.");
                        }
                    }
                    else if (name.equals("page")) {
                        if (article != null) {
                            Page page = parsePage(parser, adInfos, adReplacementEnabled);
                            // A null page was dropped for ad replacement, so the article simply
                            // has one page fewer.
                            if (page != null) {
                                page.setArticle(article);
                                pages.add(page);
                            }
                        } else {
                            throw new XMLParsingException("No article in '" +name +"' element.");
                        }
                    }
                    break;
                }

                case XmlPullParser.END_TAG: {
                    final String name = parser.getName();
                    if (name.equals("item")) {
                        if (article != null) {
                            // Pages are attached only when the item closes, so the article's page
                            // list is complete before it joins the result.
                            article.setPages(pages);
                            articles.add(article);
                            article = null;
                            pages = null;
                        } else {
                            throw new XMLParsingException("No article in '" +name +"' element end.");
                        }
                    }
                    else if (name.equals("items")) {
                        if (article == null) {
                            return articles;
                        } else {
                            throw new XMLParsingException("Article not null in '" +name +"' element end.");
                        }
                    }
                    break;
                }

            }
        }
        // Reached only when the document ends inside the items element.
        throw new XMLParsingException("Unexpected articles parsing end reached");
    }

    // Returns the element's text, or an empty string if the next event is not text
    private String parseText(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException {

        String result = "";
        // For <title>Foo</title> the next event is TEXT Foo, and nextTag moves onto the closing
        // tag, which the caller's loop then steps past. For an empty element next lands straight
        // on the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Null or empty input and unparsable strings all yield null; a parse failure is logged as a
     * warning, not thrown.
     */
    private Date parseDate(String strDate) {
        if (strDate == null || strDate.length() == 0) {
            return null;
        }
        try {
            return mDateFormat.parse(strDate);
        }
        catch (ParseException e) {
            Log.warn("Coulnd't parse date '" + strDate + "'.");
            return null;
        }
    }

    /**
     * Accepts true in any letter case, or a decimal integer above zero such as 1 or 5; 0, false,
     * yes and anything else give false. Boolean.parseBoolean is tried first, so true never reaches
     * Integer.parseInt.
     */
    private boolean parseBoolean(String bool) {
        if (bool == null) {
            return false;
        }
        try {
            return Boolean.parseBoolean(bool) || Integer.parseInt(bool) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the Issue from the root element and its children, then, for spread layouts, adjusts
     * ad pages and spread orientations. The loop runs until END_DOCUMENT because the closing issue
     * tag does nothing, so the final pass sees the whole document. Child elements before a valid
     * issue start throw, and invalid root attributes end parsing with null.
     */
    private Issue parseIssueWithParser(XmlPullParser parser) throws org.xmlpull.v1.XmlPullParserException, IOException, XMLParsingException {

        parser.require(XmlPullParser.START_TAG, ns, "issue");

        Issue issue = null;

        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            switch (eventType) {

                case XmlPullParser.START_DOCUMENT: {
                    break;
                }

                case XmlPullParser.START_TAG: {
                    final String name = parser.getName();
                    if (name.equals("issue")) {
                        String sZoomEnabled = parser.getAttributeValue(null, "zoom_enabled");
                        String sUseSpreads = parser.getAttributeValue(null, "use_spreads");
                        // maximum_zoom_factor, metadata_version and package_version are required
                        // numbers; a missing or non-numeric value throws here and, through
                        // parsePrivate, makes the whole parse return null.
                        float zoomedSizeRelativeToPortrait = Float.parseFloat(parser.getAttributeValue(null, "maximum_zoom_factor"));
                        String sDate = parser.getAttributeValue(null, "published_date");
                        String sVariantName = parser.getAttributeValue(null, "display_type");
                        String sProductName = parser.getAttributeValue(null, "product_name");
                        int magVersion = Integer.parseInt(parser.getAttributeValue(null, "metadata_version"));
                        int buildVersion = Integer.parseInt(parser.getAttributeValue(null, "package_version"));
                        String uid = parser.getAttributeValue(null, "guid");
                        String adSlotName = parser.getAttributeValue(null, "richie_ad_slot_name");

                        // Rejects a missing guid or use_spreads, either version below
                        // Issue.METADATA_VERSION_MINIMUM, or a zoom factor outside 1.0..10.0
                        // inclusive, e.g. 0.5 or 12; every root attribute is logged for diagnosis
                        // and null is returned.
                        if (uid == null || sUseSpreads == null || magVersion < Issue.METADATA_VERSION_MINIMUM || buildVersion < Issue.METADATA_VERSION_MINIMUM
                         || zoomedSizeRelativeToPortrait < 1.0 || zoomedSizeRelativeToPortrait > 10.0) {
                            Log.warn("Invalid issue element attributes:");
                            for (int i = 0; i < parser.getAttributeCount(); i += 1) {
                                String attrName = parser.getAttributeName(i);
                                String attrValue = parser.getAttributeValue(i);
                                Log.warn("     '" + attrName + "' = '" + attrValue + "'");
                            }
                            return null;
                        }
						
                        // A missing or unparsable published_date leaves the publish date null
                        // instead of failing.
                        Date date = parseDate(sDate);
                        boolean useSpreads = parseBoolean(sUseSpreads);
                        boolean uiZoomingEnabled = parseBoolean(sZoomEnabled);

                        issue = new Issue();

                        issue.setGUID(uid);
                        issue.setMetadataVersion(magVersion);
                        issue.setPackageVersion(buildVersion);
                        issue.setVariantName(sVariantName);
                        issue.setProductName(sProductName);
                        issue.setPublishDate(date);
                        issue.setSupportsZooming(uiZoomingEnabled);
                        issue.setMaximumZoomFactor(zoomedSizeRelativeToPortrait);
                        issue.setUsesSpreadLayout(useSpreads);
                        issue.setAdSlotName(adSlotName);
                    }
                    else if (name.equals("prerenderportraitsize_unzoomed")) {
                        if (issue != null) {
                            issue.setSupportsPortrait(true);
                        } else {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }
                    }
                    else if (name.equals("prerenderlandscapesize_unzoomed")) {
                        if (issue != null) {
                            issue.setSupportsLandscape(true);
                        } else {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }
                    }
                    else if (name.equals("issuedescription")) {
                        if (issue != null) {
                            issue.setTitle(parseText(parser));
                        } else {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }
                    }
                    else if (name.equals("longdescription")) {
                        if (issue != null) {
                            String description = parseText(parser);
                            issue.setLongDescription(description);
                        } else {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }
                    }
                    else if (name.equals("items")) {
                        if (issue != null) {
                            // A fresh map per items element; parseArticles passes it down to
                            // parseObject, which fills it with the ads found in this issue's
                            // pages.
                            HashMap<String, AdInfo> adInfos = new HashMap<>();
                            // Ad replacement is on exactly when the issue names an ad slot;
                            // parsePage then drops pages marked replaceable.
                            final boolean adReplacementEnabled = issue.getAdSlotName() != null;
                            ArrayList<Article> articles = parseArticles(parser, adInfos, adReplacementEnabled);
                            for (Article article : articles) {
                                // Back-links each article to the issue once all articles are
                                // parsed.
                                article.setIssue(issue);
                            }
                            issue.setArticles(articles);
                            issue.setAdInfos(adInfos);
                        } else {
                            throw new XMLParsingException("No issue in '" + name + "' element.");
                        }
                    }
                    else if (name.equals("common_bitmap_store")) {
                        String fpath = parseFilePath(parseText(parser));
                        issue.setCommonBitmapStorePath(fpath);
                    }
                    break;
                }

                case XmlPullParser.END_TAG: {
                    final String name = parser.getName();
                    if (name.equals("issue")) {
                    }
                    break;
                }

            }
        }

        // Runs only for an issue that passed validation and uses spreads, after all articles have
        // been attached.
        if (issue != null && issue.usesSpreadLayout()) {
            // Ad pages get a screen-sized landscape orientation if they have none, and their portrait
            // orientation is resized to the screen portrait size.

            for (Page page : issue.getPages()) {
                if (page.getAdID() == null)
                    continue;

                if (!page.hasPageOrientationForOrientation(Issue.Orientation.LANDSCAPE)) {
                    PageOrientation landscape = new PageOrientation();
                    landscape.setOrientation(Issue.Orientation.LANDSCAPE);
                    landscape.setPageSize(issue.getScreenLandscapeSize());
                    landscape.setPageFileReference(new PageFileReference());
                    page.setLandscapePageOrientation(landscape);
                }

                if (page.hasPageOrientationForOrientation(Issue.Orientation.PORTRAIT)) {
                    PageOrientation portrait = page.getPortraitPageOrientation();
                    portrait.setPageSize(issue.getScreenPortraitSize());
                }
            }

            for (Spread spread : issue.getSpreads()) {
                // A spread whose pages do not all support both orientations is forced to the
                // orientation that all of its pages support.
                boolean portrait=true, landscape=true;
                for (Page page : spread.getPages()) {
                    // Each flag stays true only if every page of the spread has that orientation,
                    // e.g. a portrait-only page beside a page with both leaves portrait true and
                    // landscape false, forcing PORTRAIT.
                    portrait = portrait && page.hasPageOrientationForOrientation(Issue.Orientation.PORTRAIT);
                    landscape = landscape && page.hasPageOrientationForOrientation(Issue.Orientation.LANDSCAPE);
                }
                Assertions.assertTrue(portrait || landscape); // fails if no orientation is supported by all pages of the spread

                if (!portrait || !landscape) {
                    // When exactly one flag is true it selects that orientation; spreads whose
                    // pages all support both stay unforced.
                    Issue.Orientation forcedOrientation = portrait ? Issue.Orientation.PORTRAIT : Issue.Orientation.LANDSCAPE;
                    spread.setForcedPageOrientation(forcedOrientation);
                }
            }
        }
        // Null when the root attributes were rejected.
        return issue;
    }

}
