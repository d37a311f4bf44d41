/*
 * Checks that URLDownloadQueue fetches a small local HTTP response into memory and into a file.
 * The server answers /hello.txt with the 5 bytes of hello. run() sets a completion listener,
 * queues the download and idles the main looper until the listener fires, then the tests read the
 * status, body and length from the URLDownload.
 */
package fi.selbenix.richiekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class URLDownloadQueueTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private HttpServer server;
    /**
     * JUnit creates a new instance of the class for each test method, so each test gets its own
     * queue.
     */
    private final URLDownloadQueue queue = new URLDownloadQueue("test");

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello.txt", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private URL url() throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/hello.txt");
    }

    /** Queues the download and runs the main looper until its listener hears the end. */
    static boolean run(URLDownloadQueue queue, URLDownload download) throws InterruptedException {
        // Atomics so values written in the listener are seen by the polling loop.
        AtomicBoolean done = new AtomicBoolean();
        AtomicBoolean result = new AtomicBoolean();
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload urlDownload, boolean success, Exception exception) {
                result.set(success);
                done.set(true);
            }
        });
        queue.queueDownload(download);
        // Up to 1000 rounds of idling plus a 10 ms sleep, about 10 s.
        for (int i = 0; i < 1000 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails here on timeout rather than returning false, so a false result always means the
        // download finished without success.
        assertTrue("download finished", done.get());
        return result.get();
    }

    @Test
    public void downloadsToMemory() throws Exception {
        URLDownload download = queue.getUrlDownloadFactory().downloadToMemory(url());
        assertTrue(run(queue, download));
        assertEquals(200, download.getHttpStatusCode());
        assertEquals("hello", download.getResponseAsUTF8String());
    }

    @Test
    public void downloadsToFile() throws Exception {
        // The dir folder does not exist beforehand, so the download has to create it.
        File file = new File(temp.getRoot(), "dir/hello.txt");
        URLDownload download = queue.getUrlDownloadFactory().downloadToFile(url(), file);
        assertTrue(run(queue, download));
        assertEquals("hello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 5 is the byte count of hello in UTF-8.
        assertEquals(5, download.getReceivedTotalLength());
    }
}
