package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.maggio.library.AppSetup;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ads.AdManagerHolder;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.model.CurrentTabListHolder;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.ui.SignInCallbacks;
import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.maggio.library.util.FetchHolder;
import fi.selbenix.maggio.library.util.NetworkStateProvider;
import fi.selbenix.maggio.library.util.PicassoHolder;
import fi.selbenix.richiefetch.Fetch;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;
import fi.selbenix.richiekit.interfaces.NetworkMetrics;
import fi.selbenix.swiper.SwiperView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A news tab over a feed on a local server, an article opened from it, swiped and its gallery opened. */
@RunWith(RobolectricTestRunner.class)
public class NewsTabTest {

    private static final String FIRST = "11111111-1111-1111-1111-111111111111";
    private static final String SECOND = "22222222-2222-2222-2222-222222222222";
    private static final String PHOTO_LINK = "https://publisher.example/photo-1";

    /** The host of a news tab, as the library's tab activity is. */
    public static class TabHost extends FragmentActivity implements SignInCallbacks {
        public void onSignIn(Uri callbackUri) { }
        public void showLogin() { }
    }

    private HttpServer feedServer;

    @After
    public void stopServer() {
        feedServer.stop(0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void serve(String path, String type, byte[] body) {
        feedServer.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static String read(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The feed on a local server, and the app's parts configured as AppSetup and MaggioStandaloneApp configure them. */
    private TabConfiguration startApp() throws Exception {
        feedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + feedServer.getAddress().getPort();
        serve("/photo.png", "image/png", "PNG-PHOTO".getBytes(StandardCharsets.ISO_8859_1));
        serve("/feed.json", "application/json", ("{\"configuration\":{\"css_for_full_html_content\":\"p{color:red}\"},\"articles\":["
            + "{\"list_layout_style\":\"big\",\"id\":\"" + FIRST + "\",\"title\":\"First story\",\"date\":\"2026-12-01\","
            + "\"content_html_document\":\"<html><head></head><body><p>First body</p><a href='" + PHOTO_LINK + "'><img src='photo.png'></a></body></html>\","
            + "\"photos\":[[{\"remote_url\":\"" + base + "/photo.png\",\"local_name\":\"photo.png\",\"caption\":\"A photo\","
            + "\"publisher_remote_url\":\"" + PHOTO_LINK + "\",\"required_by_html\":true}]]},"
            + "{\"list_layout_style\":\"big\",\"id\":\"" + SECOND + "\",\"title\":\"Second story\",\"date\":\"2026-12-02\","
            + "\"content_html_document\":\"<html><body><p>Second body</p></body></html>\"}]}").getBytes(StandardCharsets.UTF_8));
        feedServer.start();
        System.setProperty("fi.selbenix.ads.baseUrl", base + "/ads/");

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        UserProfile userProfile = new AppSetup(app).getUserProfile();
        userProfile.setString(UserProfile.KEY_APP_CONFIG, "{\"tabs_configuration\":[{\"identifier\":\"news\",\"name\":\"News\","
            + "\"news_feed_config\":{\"url\":\"" + base + "/feed.json\",\"free_full_article_access\":true}}]}");
        TabConfiguration tab = userProfile.getTabConfigurations()[0];

        IAppdataNetworking appdataNetworking = AppdataNetworkingPrivateApi.createAppdataNetworking(app);
        AppdataNetworkingHolder.INSTANCE.configure(appdataNetworking);
        FetchHolder.INSTANCE.setFetch(new Fetch(app.getFilesDir(), new File(app.getFilesDir(), "fetch-temp"), appdataNetworking));
        PicassoHolder.INSTANCE.configure(app, appdataNetworking.getHttpClient(), (NetworkMetrics) appdataNetworking);
        AdManagerHolder.INSTANCE.configure(AdsPrivateApi.createAdManager(app, "news-test", userProfile.storageLocation(), appdataNetworking));
        MultiEntitlementsProviderHolder.INSTANCE.configure(Collections.emptyList());
        String newsDir = DataStorage.maggioNewsDir(app, userProfile.storageLocation()).getAbsolutePath();
        NetworkStateProvider networkStateProvider = new NetworkStateProvider(app);
        NewsFeedProviderFactoryHolder.INSTANCE.configure((IUrlDownloadQueue) appdataNetworking,
            () -> AdsPrivateApi.getMraidFile(AdManagerHolder.INSTANCE.adManager()), newsDir,
            Helpers.getDisplayResolution(app), new NewsFeedFrontImagesStore(newsDir), () -> networkStateProvider,
            userProfile::newsOfflineDownloadMode, url -> new NewsFeedFrontImagesSizeCalculator(app, tab));
        CurrentTabListHolder.setTabsConfiguration(userProfile.getTabConfigurations());
        MaggioStandalone.INSTANCE.onAppReadyToLaunch();
        return tab;
    }

    @Test
    public void tabListsTheFeedATapOpensTheArticleASwipeTheNextAndAPhotoTheGallery() throws Exception {
        TabConfiguration tab = startApp();
        TabHost host = Robolectric.buildActivity(TabHost.class).setup().get();
        NewsFragment fragment = NewsFragment.newInstance(0, tab.newsFeedConfig, null, null);
        fragment.setUserVisibleHint(true);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        RecyclerView list = fragment.getView().findViewById(R.id.m_news_grid);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2 && list.getChildCount() >= 3);
        View firstCell = list.getChildAt(0).hasOnClickListeners() ? list.getChildAt(0) : list.getChildAt(1);
        assertTrue(textOf(firstCell).contains("First story"));
        assertTrue(textOf(list.getChildAt(list.indexOfChild(firstCell) + 1)).contains("Second story"));
        firstCell.performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(NewsArticleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(FIRST, opened.getStringExtra(NewsArticleActivity.SOURCE_ARTICLE_ID));

        NewsArticleActivity article = Robolectric.buildActivity(NewsArticleActivity.class, opened).setup().get();
        SwiperView swiper = (SwiperView) ((FrameLayout) article.findViewById(R.id.m_articles_swiperview_container)).getChildAt(0);
        assertEquals(0, swiper.getCurrentPageIndex());
        WebView first = webViewOfPage(swiper, 0);
        String html = shadowOf(first).getLastLoadDataWithBaseURL().data;
        String baseUrl = shadowOf(first).getLastLoadDataWithBaseURL().baseUrl;
        assertTrue(html, html.contains("First body") && html.contains("<style>p{color:red}</style></head>"));
        assertTrue(baseUrl, baseUrl.matches("http://localhost:\\d+/" + FIRST + "/"));
        // The article's photo is downloaded and served to the page from the local article server.
        CompletableFuture<String> photo = CompletableFuture.supplyAsync(() -> read(baseUrl + "photo.png"));
        waitFor(photo::isDone);
        assertEquals("PNG-PHOTO", photo.get());

        swiper.beginFakeDrag();
        swiper.fakeDragBy(-swiper.getWidth() * 0.7f);
        swiper.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, swiper.getCurrentPageIndex());
        assertTrue(shadowOf(webViewOfPage(swiper, 1)).getLastLoadDataWithBaseURL().data.contains("Second body"));

        swiper.setCurrentPageIndex(0, false);
        assertTrue(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, PHOTO_LINK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(article.getSupportFragmentManager().findFragmentByTag("photo_gallery"));
    }

    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(textOf(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return text.toString();
    }

    private static WebView webViewOfPage(SwiperView swiper, int index) {
        for (int i = 0; i < swiper.getChildCount(); i++) {
            View page = swiper.getChildAt(i);
            WebView webView = (WebView) ((FrameLayout) page).getChildAt(0);
            if (shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(index == 0 ? "First body" : "Second body")) {
                return webView;
            }
        }
        throw new AssertionError("no page " + index);
    }
}
