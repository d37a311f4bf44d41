/*
 * Exercises Fetch against a local HttpServer. The cases are: downloading every file a JSON
 * manifest lists into a content folder, reusing an earlier file with the same hash instead of
 * fetching it again, failing when a file cannot be fetched, not retrying after cancel, and serving
 * one file to a normal and a prioritized download at once. setUp serves two files, each test adds
 * its own handlers, and the shared delegate records each file path plus success or fail into
 * events. runUntilDone and idleUntil idle the main looper until the wanted events show up.
 */
package fi.selbenix.richiefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.richiefetch.download.Download;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private HttpServer server;
    private Fetch fetch;
    private final List<String> events = new ArrayList<>();

    /**
     * Registers a handler that answers 200 with the body's UTF-8 bytes and a matching
     * Content-Length.
     */
    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; the URLs read the real port back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/pack/a.txt", "A");
        serve("/pack/sub/b.txt", "BB");
        // A cached pool lets handlers run side by side: the both.txt handler blocks on latches
        // while another request must still be answered, which a single dispatcher thread could not
        // do.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Downloads stage in fetch-temp under the temporary folder; the prioritized test watches
        // that folder for a partial file.
        fetch = new Fetch(temp.getRoot(), new File(temp.getRoot(), "fetch-temp"), new AppdataNetworking(RuntimeEnvironment.getApplication()));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Serves a manifest whose files array holds the given entries and returns its absolute URL.
     */
    private String manifestUrl(String name, String files) {
        serve("/pack/" + name, "{\"files\": [" + files + "]}");
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pack/" + name;
    }

    /**
     * The sha256 values in these tests are short labels such as h1; the copy test relies on two
     * entries sharing one.
     */
    private static String entry(String file, int bytes, String sha256) {
        return "{\"file\": \"" + file + "\", \"bytes\": " + bytes + ", \"sha256\": \"" + sha256 + "\", \"encryption\": null}";
    }

    /**
     * Stops at the first success or fail, so a later event from a second download may still be
     * pending.
     */
    private void runUntilDone() throws InterruptedException {
        idleUntil(() -> events.contains("success") || events.contains("fail"));
    }

    /**
     * Each round idles the main looper and then sleeps 10 ms, for up to 1000 rounds (about 10 s);
     * it returns on timeout without failing.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Records each downloaded relative path and the words success or fail in arrival order;
     * progress is ignored.
     */
    private final Download.DownloadDelegate delegate = new Download.DownloadDelegate() {
        public void onDownloadSuccess(Download download) { events.add("success"); }
        public void onDownloadFail(Download download, Exception exception) { events.add("fail"); }
        public void onDownloadProgress(Download download, long bytesDownloaded, long totalBytes) { }
        public void onFileDownloadedToRelativePath(Download download, String path) { events.add(path); }
    };

    @Test
    public void fetchesTheFilesOfAManifestIntoTheFolder() throws Exception {
        File content = new File(temp.getRoot(), "content");
        String url = manifestUrl("m.json", entry("a.txt", 1, "h1") + "," + entry("sub/b.txt", 2, "h2"));

        fetch.startDownloadingManifest(url, new File(temp.getRoot(), "manifest").getPath(), content.getPath(), delegate);
        runUntilDone();

        // Sorted because file and success callbacks need not arrive in this order; sorting gives
        // a.txt, sub/b.txt, then success, since sub/b comes before success at the third letter.
        assertEquals(Arrays.asList("a.txt", "sub/b.txt", "success"), sortedFiles());
        assertEquals("A", read(new File(content, "a.txt")));
        assertEquals("BB", read(new File(content, "sub/b.txt")));
    }

    @Test
    public void fileWithTheHashOfAnEarlierFileIsCopiedFromIt() throws Exception {
        File first = new File(temp.getRoot(), "first");
        fetch.startDownloadingManifest(manifestUrl("m1.json", entry("a.txt", 1, "h1")), new File(temp.getRoot(), "m1").getPath(), first.getPath(), delegate);
        runUntilDone();
        // With a.txt no longer served, the second manifest can only succeed by copying the file
        // already fetched with hash h1.
        server.removeContext("/pack/a.txt");
        events.clear();

        File second = new File(temp.getRoot(), "second");
        fetch.startDownloadingManifest(manifestUrl("m2.json", entry("copy.txt", 1, "h1")), new File(temp.getRoot(), "m2").getPath(), second.getPath(), delegate);
        runUntilDone();

        // Compared unsorted: the copied file must be reported before success.
        assertEquals(Arrays.asList("copy.txt", "success"), events);
        assertEquals("A", read(new File(second, "copy.txt")));
    }

    @Test
    public void missingFileFailsTheDownload() throws Exception {
        // missing.txt has no handler, so the server answers its request with 404.
        String url = manifestUrl("m.json", entry("a.txt", 1, "h1") + "," + entry("missing.txt", 3, "h3"));

        fetch.startDownloadingManifest(url, new File(temp.getRoot(), "manifest").getPath(), temp.getRoot().getPath() + "/c", delegate);
        runUntilDone();

        assertTrue(events.contains("fail"));
        assertTrue(!events.contains("success"));
    }

    @Test
    public void canceledDownloadIsNotRetried() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Counts each request and always answers 503 with no body.
        server.createContext("/pack/busy.txt", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        Download download = fetch.startDownloadingManifest(manifestUrl("m.json", entry("busy.txt", 1, "h1")),
            new File(temp.getRoot(), "manifest").getPath(), temp.getRoot().getPath() + "/c", delegate);
        // Waits for the first request, then gives the download time to handle the reply before
        // cancelling.
        idleUntil(() -> requests.get() > 0);
        // The 503 reaches the retrying download, which waits 2 to 3 seconds before its next try.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        download.cancel();
        // idleFor moves the looper clock 4 s forward, past the retry delay, so a retry still
        // scheduled would run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Keeps polling up to about 1 s more for a second request that should never come.
        for (int i = 0; i < 100 && requests.get() == 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(1, requests.get());
    }

    @Test
    public void prioritizedAndNormalDownloadOfOneFileAtOnceBothGetIt() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        CountDownLatch secondReply = new CountDownLatch(1);
        CountDownLatch restOfFirstReply = new CountDownLatch(1);
        // The first request gets one byte, the second all of the file, then the first the rest.
        server.createContext("/pack/both.txt", exchange -> {
            // Whichever request arrives first is treated as first, so the replies differ by
            // arrival order, not by which download sent them.
            boolean first = requests.getAndIncrement() == 0;
            OutputStream body = exchange.getResponseBody();
            try {
                if (!first) {
                    secondReply.await(10, TimeUnit.SECONDS);
                }
                // Both replies declare 2 bytes, so the first reply stays incomplete until its
                // second byte is sent.
                exchange.sendResponseHeaders(200, 2);
                body.write(first ? "A".getBytes(StandardCharsets.UTF_8) : "AB".getBytes(StandardCharsets.UTF_8));
                body.flush();
                if (first) {
                    restOfFirstReply.await(10, TimeUnit.SECONDS);
                    body.write("B".getBytes(StandardCharsets.UTF_8));
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the exchange is still closed below.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pack/both.txt";
        // Built in code rather than served, so both downloads share one manifest entry of 2 bytes.
        Manifest manifest = new Manifest(Collections.singletonList(new ManifestFile(url, "both.txt", "h4", 2, 0)));
        File normal = new File(temp.getRoot(), "normal");
        File prioritized = new File(temp.getRoot(), "prioritized-content");

        fetch.startDownloadingManifest(manifest, normal.getPath(), delegate, false);
        fetch.startDownloadingManifest(manifest, prioritized.getPath(), delegate, true);
        File fetchTemp = new File(temp.getRoot(), "fetch-temp");
        // A 1-byte file in fetch-temp shows that the first reply's A has been written while its B
        // is still held back.
        idleUntil(() -> partialOfOneByteIn(fetchTemp));
        // Lets the second request receive the whole file.
        secondReply.countDown();
        // Returns at the first finished download, before the held first reply is released.
        runUntilDone();
        restOfFirstReply.countDown();
        // Waits until both downloads have reported success or fail.
        idleUntil(() -> Collections.frequency(events, "success") + Collections.frequency(events, "fail") == 2);

        // Each download reports both.txt and success once; sorting removes any dependence on
        // arrival order.
        assertEquals(Arrays.asList("both.txt", "both.txt", "success", "success"), sortedFiles());
        assertEquals("AB", read(new File(normal, "both.txt")));
        assertEquals("AB", read(new File(prioritized, "both.txt")));
    }

    /**
     * True once any regular file under the folder is exactly 1 byte; Files.walk throws if the
     * folder does not exist yet, which counts as false so polling goes on.
     */
    private static boolean partialOfOneByteIn(File folder) {
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.anyMatch(path -> path.toFile().isFile() && path.toFile().length() == 1);
        } catch (IOException e) {
            return false;
        }
    }

    private List<String> sortedFiles() {
        // Sorts a copy in natural String order, leaving events untouched.
        List<String> sorted = new ArrayList<>(events);
        sorted.sort(null);
        return sorted;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
