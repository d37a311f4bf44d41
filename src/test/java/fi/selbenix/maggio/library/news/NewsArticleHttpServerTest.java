/*
 * Starts a news article HTTP server with no tab configurations on a port the system picks, and
 * checks that a request path with no article UUID is answered with 400.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;

import fi.selbenix.maggio.library.model.TabConfiguration;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsArticleHttpServerTest {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private NewsArticleHttpServer server;

    @Before
    public void startServer() {
        // Port 0 lets the system choose a free port, which the test reads back through
        // getListeningPort. The provider has no tabs, and its predicate returns false for every
        // article.
        server = new NewsArticleHttpServer(new NewsFullArticlesProvider(new TabConfiguration[0], article -> false), () -> null, executor, Runnable::run, 0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
        executor.shutdownNow();
    }

    @Test
    public void pathWithoutArticleUuidGetsBadRequest() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.getListeningPort() + "/favicon/x.png").openConnection();
        // The 5 s read timeout makes a server that never answers fail the test instead of hanging
        // it.
        connection.setReadTimeout(5000);
        assertEquals(400, connection.getResponseCode());
        connection.disconnect();
    }
}
