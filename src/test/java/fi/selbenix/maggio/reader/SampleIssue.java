/*
 * Builds an encrypted three-page issue in memory, serves it from a local HttpServer, and offers
 * helpers that configure the Maggio reader, drive a download and presentation preparation, and
 * poll for background work. The constructor writes the metadata XML and a tar of PNG pages
 * together, pads each to the AES block size and encrypts it; startDownload points a LibraryIssue
 * at the two served paths and Delegate supplies the matching decryptor. The tests call
 * configureMaggio before downloading, since startDownload goes through Maggio.getInstance(), and
 * stop server afterwards. waitFor is the one polling loop every caller shares.
 */
package fi.selbenix.maggio.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi;
import fi.selbenix.maggio.library.util.LoadDelegateSupport;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.util.StringUtils;
import fi.selbenix.richiekit.StorageOption;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.robolectric.RuntimeEnvironment;

/**
 * A three-page issue in two articles (page 1; pages 2 and 3), served from 127.0.0.1 as the distribution serves one: the
 * metadata XML and Archive.tar (pages/N.png, each page one solid colour) AES-CBC encrypted with the
 * archive key, whose own copy is encrypted with the user's data key, as the library hands it over.
 */
public final class SampleIssue {
    /**
     * One opaque ARGB colour per page, painted over the whole page image so the reader test can
     * tell pages apart by a single pixel.
     */
    public static final int[] PAGE_COLOURS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
    /**
     * Hex strings for StringUtils.hexStringToByteArray; 32 hex digits give the 16 bytes an AES-128
     * key or IV takes.
     */
    static final String DATA_KEY = "00112233445566778899aabbccddeeff";
    static final String DATA_IV = "0f0e0d0c0b0a09080706050403020100";
    static final String ARCHIVE_KEY = "000102030405060708090a0b0c0d0e0f";
    static final String ARCHIVE_IV = "a0a1a2a3a4a5a6a7a8a9aaabacadaeaf";

    public final HttpServer server;
    public final byte[] metadata;
    public final byte[] archive;
    /**
     * The unpadded XML byte count; startDownload passes it as the metadata length, while the
     * archive goes with its padded, encrypted length.
     */
    public final int metadataLength;

    public SampleIssue() throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<issue guid=\"sample-1\" use_spreads=\"false\" zoom_enabled=\"true\" maximum_zoom_factor=\"2\""
                + " metadata_version=\"1\" package_version=\"1\" display_type=\"android_webp_720\" product_name=\"Sample\""
                + " published_date=\"2026-12-17 08:00:00 +0000\">"
                + "<prerenderportraitsize_unzoomed/><issuedescription>Sample issue</issuedescription><items>");
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(tar)) {
            for (int i = 0; i < PAGE_COLOURS.length; i++) {
                // Items open on the first two pages and close on the first and third, so item a0
                // holds p1 and item a1 holds p2 and p3: two articles over three pages.
                if (i != 2) {
                    xml.append("<item><id>a").append(i).append("</id><title>Article ").append(i + 1).append("</title>");
                }
                xml.append("<page><guid>p").append(i + 1).append("</guid><verticalpage width=\"600\" height=\"800\">")
                        .append("<ppreview>file://pages/").append(i + 1).append(".png</ppreview></verticalpage></page>");
                if (i != 1) {
                    xml.append("</item>");
                }
                // 600 by 800, the same size each page's verticalpage declares.
                BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 800; y++) {
                    for (int x = 0; x < 600; x++) {
                        image.setRGB(x, y, PAGE_COLOURS[i]);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                TarArchiveEntry entry = new TarArchiveEntry("pages/" + (i + 1) + ".png");
                // The tar entry header carries the size, so it must be set before the bytes are
                // written.
                entry.setSize(png.size());
                out.putArchiveEntry(entry);
                png.writeTo(out);
                out.closeArchiveEntry();
            }
        }
        byte[] xmlBytes = xml.append("</items></issue>").toString().getBytes(StandardCharsets.UTF_8);
        metadataLength = xmlBytes.length;
        // Both parts use the archive key with the data IV, the pair the Delegate's decryptor is
        // given.
        metadata = encrypt(padded(xmlBytes), ARCHIVE_KEY, DATA_IV);
        archive = encrypt(padded(tar.toByteArray()), ARCHIVE_KEY, DATA_IV);

        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/sample-1/metadata.xml") ? metadata : path.equals("/sample-1/Archive.tar") ? archive : null;
            // A length of -1 tells HttpServer there is no body, so any other path gets an empty
            // 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (body != null) {
                    os.write(body);
                }
            }
        });
        server.start();
        // The ad host points here too; it has no ads.
        System.setProperty("fi.selbenix.ads.baseUrl", url("/ads/").toString());
    }

    public URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /** Spaces pad the XML and zero blocks pad the tar to whole AES blocks; both readers skip them. */
    private static byte[] padded(byte[] data) {
        // Rounds up to a multiple of 16 as AES/CBC/NoPadding requires: 37 bytes become 48, and 48
        // stay 48. copyOf fills the added bytes with zeros, which is the padding the tar keeps.
        byte[] result = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        // Only the XML starts with '<'; the tar starts with its first entry's name.
        if (data[0] == '<') {
            Arrays.fill(result, data.length, result.length, (byte) ' ');
        }
        return result;
    }

    private static byte[] encrypt(byte[] data, String key, String iv) throws Exception {
        // With NoPadding the input must already be whole blocks, which padded() provides for both
        // parts.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(StringUtils.hexStringToByteArray(key), "AES"),
                new IvParameterSpec(StringUtils.hexStringToByteArray(iv)));
        return cipher.doFinal(data);
    }

    /** Configures Maggio as the library's IssueDownloader does, with an AdManager of its own. */
    public static void configureMaggio() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the reader's network calls are permitted under Robolectric.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        AdManager adManager = AdsPrivateApi.createAdManager(app, "testapp", StorageOption.INTERNAL,
                AppdataNetworkingPrivateApi.createAppdataNetworking(app));
        Maggio.configureInstance(adManager, ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), app);
    }

    /**
     * Hands over the key as the library's IssueDownloader does: the archive key, encrypted with the
     * data key and the archive IV, is decrypted and used with the data IV. Records what the issue tells.
     */
    public static class Delegate extends LoadDelegateSupport {
        public volatile boolean succeeded;
        public volatile boolean readyForPresentation;
        public volatile Exception error;

        @Override
        public DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean isDecompressing) {
            try {
                // Encrypts the archive key with the data key and archive IV to get the hex a
                // server would hand over, then decrypts it with the same pair, so key comes out
                // equal to the archive key.
                String encryptedKey = StringUtils.byteArrayToHexString(encrypt(StringUtils.hexStringToByteArray(ARCHIVE_KEY), DATA_KEY, ARCHIVE_IV));
                byte[] key = StringUtils.decryptBytes(StringUtils.hexStringToByteArray(encryptedKey), DATA_KEY, ARCHIVE_IV);
                return CryptorDataProcessor.newAESNoPaddingDecryptor(DATA_IV, StringUtils.byteArrayToHexString(key));
            } catch (Exception e) {
                // Wrapped because the overridden method declares no checked exceptions.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void libraryIssueLoadSucceeded(LibraryIssue libraryIssue) {
            succeeded = true;
        }

        @Override
        public void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception e) {
            // A null cause is replaced so the callers' error != null checks still see the failure.
            error = e == null ? new Exception("failed") : e;
        }

        @Override
        public void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue) {
            readyForPresentation = true;
        }
    }

    /** Downloads and processes the issue, then prepares it for presentation. */
    public LibraryIssue downloadAndPrepare() throws Exception {
        final Delegate delegate = new Delegate();
        LibraryIssue libraryIssue = startDownload(delegate);
        // If the download failed, error is already set, so the wait in prepare ends at once and
        // the error is thrown below.
        waitFor(() -> delegate.succeeded || delegate.error != null);
        prepare(libraryIssue, delegate);
        if (delegate.error != null) {
            throw delegate.error;
        }
        return libraryIssue;
    }

    /** Prepares the downloaded issue for presentation; a failure is left in the delegate's error. */
    public static void prepare(LibraryIssue libraryIssue, Delegate delegate) throws InterruptedException {
        // A one-element array because the anonymous listener can capture only effectively final
        // locals; its callback flips the flag.
        final boolean[] prepared = {false};
        libraryIssue.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
            @Override
            public void onLibraryIssuePrepared(LibraryIssue issue) {
                prepared[0] = true;
            }

            @Override
            public void onLibraryIssuePreparationFailed(LibraryIssue issue, Exception error) {
                // Stored in the shared delegate so both the wait below and the caller's check see
                // it.
                delegate.error = error;
            }
        });
        waitFor(() -> prepared[0] || delegate.error != null);
    }

    public LibraryIssue startDownload(Delegate delegate) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same directory LibraryIssueDownloadTest reads the extracted files from.
        LibraryIssue issue = Maggio.getInstance().createLibraryIssue("sample-1", new File(app.getFilesDir(), "issues/sample-1"));
        issue.setLoadDelegate(delegate);
        // The URLs are the two paths the server answers, and the lengths are the encrypted archive
        // size and the unpadded XML size.
        issue.startDownload(url("/sample-1/Archive.tar"), url("/sample-1/metadata.xml"), 1, 1, "android_webp_720",
                archive.length, metadataLength, null, null, true);
        return issue;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 60-second deadline; the condition is checked before any idling, so one that already
        // holds returns at once.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Time moves on the main looper too, so scrolls settle and delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // A short real sleep lets background download work progress between looper steps.
            Thread.sleep(5);
        }
    }
}
