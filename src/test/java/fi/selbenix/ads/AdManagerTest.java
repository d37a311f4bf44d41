/*
 * Runs AdManager under Robolectric against a local HttpServer that answers the token, event
 * upload, selector script and ad archive paths, with its base URL put in a system property before
 * any manager is made. Each test builds a manager with slot ads on, then polls the main looper
 * until a listener callback or an upload shows up. Uploads land in one list shared by every test
 * in the class, so checks look for text that only their own test sends.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi;
import fi.selbenix.richiekit.StorageOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AdManager as the app creates it, against a local stand-in of the ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * One server for the whole class, on a port chosen when it starts.
     */
    private static HttpServer sServer;
    /**
     * Written by the server's handler thread while the test thread streams over it, hence a
     * copy-on-write list; it is never cleared between tests.
     */
    private static final List<String> sUploads = new CopyOnWriteArrayList<>();

    // The selector shows ad1 in slot "top" once it is enabled, and counts what was shown.
    private static final String SELECTOR = "var adSelector = {getInstance: function() {"
            + " var enabled = {}, state = {shown: 0};"
            + " return {setState: function(s) { state = JSON.parse(s); }, getState: function() { return state; },"
            + "  enableAd: function(id) { enabled[id] = true; },"
            + "  getAdList: function() { return [{id: 'ad1', url: 'BASEads/ad1.zip', byteSize: 200}]; },"
            + "  getAd: function(p) { return {id: enabled.ad1 && p.slotName === 'top' ? 'ad1' : 'null', currentState: JSON.stringify(state)}; },"
            + "  didShowAdForSlot: function(id, slot) { state.shown++; }, didNotShowAdForSlot: function(id, slot) {}};"
            + "}};";

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 asks the system for a free port, read back on the next line; backlog 0 takes the
        // system default.
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + sServer.getAddress().getPort() + "/";
        System.setProperty("fi.selbenix.ads.baseUrl", base);
        sServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            int status = 200;
            if (path.equals("/analytics-upload/v1/new-token")) {
                body = "{\"token\":\"user-token-1\"}".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/analytics-upload/v2/events")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                new GZIPInputStream(exchange.getRequestBody()).transferTo(out);
                sUploads.add(out.toString("UTF-8"));
                body = new byte[0];
            } else if (path.equals("/slots/v2/android/testapp/adselector.js") && exchange.getRequestHeaders().containsKey("If-None-Match")) {
                status = 304;
                body = new byte[0];
            } else if (path.equals("/slots/v2/android/testapp/adselector.js")) {
                // BASE is replaced so the script's ad list points at this server's /ads/ad1.zip.
                body = SELECTOR.replace("BASE", base).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/ads/ad1.zip")) {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                // A zip with the single entry index.html, built anew for each request; the first
                // test expects it unpacked to ad1/index.html.
                try (ZipOutputStream zipOut = new ZipOutputStream(zip)) {
                    zipOut.putNextEntry(new ZipEntry("index.html"));
                    zipOut.write("<html>ad</html>".getBytes(StandardCharsets.UTF_8));
                }
                body = zip.toByteArray();
            } else {
                status = 404;
                body = new byte[0];
            }
            // For HttpServer a length of -1 means no body, whereas 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop(0);
    }

    /**
     * Polls for up to 20 seconds, running the main looper each round so callbacks posted to it are
     * delivered, and sleeping so background threads get time; fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String waitForUserToken(AdManager adManager) throws InterruptedException {
        // A one-slot array because the anonymous listener can only capture effectively final
        // locals; a failed download is ignored and shows up as the timeout.
        final String[] token = {null};
        AdsPrivateApi.getUserToken(adManager, new IAnalyticsUserTokenDownloader.TokenListener() {
            @Override
            public void onReceivedToken(String userToken) {
                token[0] = userToken;
            }

            @Override
            public void onFailedTokenDownload() {}
        });
        waitFor(() -> token[0] != null);
        return token[0];
    }

    private static AdManager createAdManager(Application app) {
        // Robolectric grants no permissions on its own. The manager uses internal storage, which
        // is why the tests look under the files dir in RichieAds-testapp.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        AdManager adManager = AdsPrivateApi.createAdManager(app, "testapp", StorageOption.INTERNAL,
                AppdataNetworkingPrivateApi.createAppdataNetworking(app));
        adManager.setUsesSlotAds();
        return adManager;
    }

    /**
     * The selector's getAd answers ad1 only after enableAd('ad1') and only for slot "top",
     * answering 'null' otherwise, so the asserts show that the manager enabled the downloaded ad,
     * kept the script's choice for "top" and gave no flight for "bottom".
     */
    @Test
    public void slotAdChosenByTheSelectorScript() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdManager adManager = createAdManager(app);
        final boolean[] allDownloaded = {false};
        adManager.addSlotListener(new AdManager.SlotListener() {
            @Override
            public void onAdAvailable(SlotAdFlight adFlight, String slotName) {}

            @Override
            public void onAllAdsDownloaded() {
                allDownloaded[0] = true;
            }
        });
        waitFor(() -> allDownloaded[0]);

        // Checked only after onAllAdsDownloaded, so the archive has been fetched and unpacked by
        // then.
        File container = new File(app.getFilesDir(), "RichieAds-testapp/ads");
        assertTrue(adManager.hasLoadedAd("ad1", container));
        assertTrue(new File(container, "ad1/index.html").exists());
        SlotAdFlight flight = adManager.nextFlightForSlot("top");
        assertEquals("ad1", flight.getAd().getIdentifier());
        assertEquals("top", flight.getSlotName());
        assertNull(adManager.nextFlightForSlot("bottom"));
    }

    @Test
    public void brokenStoredSelectorIsDownloadedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File baseDir = new File(app.getFilesDir(), "RichieAds-testapp");
        // The files are written before the manager exists, so it starts from this broken script
        // and its etag.
        assertTrue(baseDir.mkdirs());
        // A script that does not evaluate, saved with the etag it came with.
        Files.write(new File(baseDir, "adselectorv2.js").toPath(), "var adSelector = (".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(baseDir, "adselectoretag 2.txt").toPath(), "\"v1\"".getBytes(StandardCharsets.UTF_8));
        AdManager adManager = createAdManager(app);
        final boolean[] allDownloaded = {false};
        adManager.addSlotListener(new AdManager.SlotListener() {
            @Override
            public void onAdAvailable(SlotAdFlight adFlight, String slotName) {}

            @Override
            public void onAllAdsDownloaded() {
                allDownloaded[0] = true;
            }
        });
        waitFor(() -> allDownloaded[0]);
        // ad1 can only come from the script served here, which the manager must have fetched
        // without the etag, as the server otherwise answers 304.
        assertEquals("ad1", adManager.nextFlightForSlot("top").getAd().getIdentifier());
    }

    @Test
    public void eventsAreUploadedWithTheUserToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdManager adManager = createAdManager(app);
        assertEquals("user-token-1", waitForUserToken(adManager));

        // UI_HIDDEN is the trim level sent when the app's UI leaves the screen; the test waits for
        // an upload with the event's text, then looks for the token in the uploads.
        Robolectric.buildActivity(Activity.class).setup();
        adManager.addAnalyticsEvent("usage", new JSONArray().put("opened"), new JSONObject().put("page", 3));
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        waitFor(() -> sUploads.stream().anyMatch(upload -> upload.contains("opened")));
        assertTrue(sUploads.stream().anyMatch(upload -> upload.contains("user-token-1")));
    }

    @Test
    public void invalidateUploadsStoredEventsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdManager adManager = createAdManager(app);
        waitForUserToken(adManager);

        adManager.addAnalyticsEvent("usage", new JSONArray().put("beforeInvalidate"), new JSONObject());
        // After the first upload with this marker, the loop below keeps the looper running for two
        // more seconds, and the count must stay at one, so a second upload of the same stored
        // events fails the test.
        adManager.invalidate();
        waitFor(() -> sUploads.stream().anyMatch(upload -> upload.contains("beforeInvalidate")));
        long end = System.currentTimeMillis() + 2000; // time enough for a second upload to arrive
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, sUploads.stream().filter(upload -> upload.contains("beforeInvalidate")).count());
    }
}
