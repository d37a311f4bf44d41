/*
 * Walks the distribution service from end to end against the local test server. It fetches the app
 * config, lists issues, signs in, gets a dist authorization blob, resolves download info, then
 * decrypts and extracts an issue archive and parses its metadata; a second test loads the asset
 * pack, editorial picks and news feed the config names. Every request goes through one
 * AppdataNetworking, and each helper waits by polling the main looper, turning an asynchronous
 * callback into a plain return value. The config from appConfig() feeds the later steps with its
 * server name, key, iv and tab configurations.
 */
package fi.selbenix.maggio.library.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Canvas;

import com.google.gson.stream.JsonReader;

import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.maggio.library.StartedApp;
import fi.selbenix.maggio.library.assetpacks.AssetPack;
import fi.selbenix.maggio.library.assetpacks.AssetPackRequest;
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksGroup;
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksProvider;
import fi.selbenix.maggio.library.entitlements.DistAuthorizationResponse;
import fi.selbenix.maggio.library.entitlements.DistAuthorizationResponseParser;
import fi.selbenix.maggio.library.entitlements.DistDownloadInfo;
import fi.selbenix.maggio.library.entitlements.DistDownloadInfoNetworkGateway;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.RemoteIssue;
import fi.selbenix.maggio.library.news.NewsFeedParser;
import fi.selbenix.maggio.library.util.IssueResourceSelector;
import fi.selbenix.maggio.library.util.ParseUtils;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.loading.ArchiveExtractor;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.VariantConfigurator;
import fi.selbenix.maggio.reader.util.StringUtils;
import fi.selbenix.richiefetch.Fetch;
import fi.selbenix.richiekit.URLDownload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import kotlin.Unit;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The distribution service as the app reaches it through the setting that points it at the stand-in
 * server, with the data in stubs/data: sign in, list and download an issue, and the files the config names.
 */
@RunWith(RobolectricTestRunner.class)
public class DistributionServiceTest extends StartedApp {
    /**
     * Each test gets a fresh folder for the archive, its extracted contents and the fetch folders,
     * and JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One networking instance serves every request of a test, including those made by the gateway,
     * asset pack and picks objects.
     */
    private final AppdataNetworking networking = new AppdataNetworking(app);

    /**
     * Queues a prepared download and blocks until its listener reports completion, whether it
     * succeeded or not, so callers must check the status or bytes themselves. The one-element
     * array lets the anonymous listener set a flag that the polling lambda can read.
     */
    private URLDownload load(URLDownload download) throws InterruptedException {
        boolean[] done = {false};
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload d, boolean result, Exception exception) {
                done[0] = true;
            }
        });
        networking.queueDownload(download);
        idleUntil(() -> done[0]);
        return download;
    }

    /**
     * Runs a helper request whose callback hands over the finished download, and waits until that
     * callback has fired. A callback that never fires makes idleUntil fail as timed out.
     */
    private URLDownload call(Consumer<DistributionServiceHelper.DistributionServiceCallback> request) throws InterruptedException {
        URLDownload[] finished = {null};
        request.accept(download -> finished[0] = download);
        idleUntil(() -> finished[0] != null);
        return finished[0];
    }

    /**
     * No config is known yet, so the helper is built with the fixed name "ostnyland". A status
     * other than 200 fails the test before the body is parsed.
     */
    private AppConfig appConfig() throws InterruptedException {
        DistributionServiceHelper publicService = new DistributionServiceHelper("ostnyland", networking);
        URLDownload config = call(cb -> publicService.performGetAppConfigRequest("fi.ostnyland", "5.0", "219", "phone", cb));
        assertEquals(200, config.getHttpStatusCode());
        return ParseUtils.parseFromJSON(config.getResponseAsUTF8String(), AppConfig.class);
    }

    @Test
    public void signedInUserDownloadsAndOpensAnIssueOfTheirProduct() throws Exception {
        // Robolectric has no EGL: the canvas limits are set as the reader's first page draw sets them.
        MaggioGlobals.CANVAS.init(new Canvas());
        AppConfig appConfig = appConfig();
        // The config must both enable Maggio and have dedicated news tabs before the flow goes on.
        assertTrue(appConfig.isMaggioEnabled() && appConfig.hasDedicatedNewsTabs());

        // From here on, requests go to the server that the config names.
        DistributionServiceHelper contentService = new DistributionServiceHelper(appConfig.serverName, networking);
        URLDownload issuesDownload = call(contentService::performGetIssuesAnonymousRequest);
        List<RemoteIssue> issues = new ArrayList<>();
        // The parser is subclassed only to collect each RemoteIssue in order. The data holds
        // three, and indexes 0 and 2 below are an issue of the user's product and one outside it.
        new IssuesJsonStreamParser(IssueResourceSelector.from(app)) {
            @Override
            protected void onRemoteIssue(JsonReader reader, RemoteIssue remoteIssue) {
                issues.add(remoteIssue);
            }
        }.parse(new ByteArrayInputStream(issuesDownload.getDownloadedBytes()));
        assertEquals(3, issues.size());

        // The wrong password is answered with 401. The right one returns JSON holding the bearer
        // token under maggio_bearer_token.
        assertEquals(401, call(cb -> contentService.performAuthenticateRequest("reader@example.com", "wrong", cb)).getHttpStatusCode());
        URLDownload signIn = call(cb -> contentService.performAuthenticateRequest("reader@example.com", "reader-password", cb));
        String token = new JSONObject(signIn.getResponseAsUTF8String()).getString("maggio_bearer_token");

        // DistUrlProvider is a shared singleton, so it must be configured with this config before
        // its authorization and download-info URLs are read.
        DistUrlProvider.INSTANCE.configure(appConfig);
        URLDownload authorization = networking.downloadToMemory(DistUrlProvider.INSTANCE.getAuthorizationUrl());
        // The token goes out with the MaggioBearer scheme, the same prefix the login test expects
        // in the stored profile.
        authorization.setRequestHeader("Authorization", "MaggioBearer " + token);
        DistAuthorizationResponse response = DistAuthorizationResponseParser.INSTANCE.parseResponse(load(authorization).getResponseAsUTF8String());
        String blob = response.getAuthorization().getBlob();

        DistDownloadInfoNetworkGateway gateway = new DistDownloadInfoNetworkGateway(DistUrlProvider.INSTANCE.getDownloadInfoUrl(), networking, VariantConfigurator.buildPrioritizedSupportedVariantsList(app));
        Object[] results = {null, null};
        // Both lookups use the same blob and run at once; the wait ends only when both slots are
        // filled. The first issue yields download info, and the third fails with
        // ENTITLEMENTS_INVALID.
        gateway.downloadInfoWithAuthorizationBlob(issues.get(0).guid, blob).success(info -> { results[0] = info; return Unit.INSTANCE; });
        gateway.downloadInfoWithAuthorizationBlob(issues.get(2).guid, blob).fail(error -> { results[1] = error; return Unit.INSTANCE; });
        idleUntil(() -> results[0] != null && results[1] != null);
        assertEquals(DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_INVALID, results[1]);
        DistDownloadInfo info = (DistDownloadInfo) results[0];

        // The key as IssueDownloader reads it: the archive key, encrypted with the app config's key.
        String archiveKey = StringUtils.byteArrayToHexString(StringUtils.decryptBytes(
                StringUtils.hexStringToByteArray(info.getDecryptKey()), appConfig.key, info.getIv()));
        // The archive bytes are written to a file because the extractor reads from a source file.
        File archive = temp.newFile("Archive.tar");
        Files.write(archive.toPath(), load(networking.downloadToMemory(info.getArchiveUrl())).getDownloadedBytes());
        File contents = temp.newFolder("contents");
        boolean[] extracted = {false};
        ArchiveExtractor extractor = new ArchiveExtractor();
        extractor.setListener(new ArchiveExtractor.Listener() {
            public void onExtractionSucceeded(ArchiveExtractor e) { extracted[0] = true; }
            public void onExtractionFailed(ArchiveExtractor e, Exception error) { }
            public void onExtractedFile(ArchiveExtractor e, String relativeFilePath) { }
        });
        // The extractor decrypts with the config's iv and the derived hex archive key as it
        // extracts. The source size and the note that bytes are readable follow the start call.
        // The listener flags only success, so a failed extraction shows up as an idleUntil
        // timeout.
        extractor.startExtracting(archive, contents, CryptorDataProcessor.newAESNoPaddingDecryptor(appConfig.iv, archiveKey));
        extractor.setSourceFileSize(archive.length());
        extractor.noteBytesAreReadableFromSourceFile();
        idleUntil(() -> extracted[0]);

        // The metadata is decrypted with the same iv and key as one whole chunk before it is
        // parsed as issue XML.
        Issue issue = new IssueXMLParser().parse(new ByteArrayInputStream(CryptorDataProcessor.newAESNoPaddingDecryptor(appConfig.iv, archiveKey)
                .processOnlyChunk(load(networking.downloadToMemory(info.getMetadataUrl())).getDownloadedBytes())));
        assertEquals(issues.get(0).guid, issue.getGUID());
        assertEquals("Front page", issue.getArticles().get(0).getTitle());
        assertEquals(3, issue.getPages().size());
        // Each page's portrait image must exist among the extracted files and begin with the PNG
        // signature 0x89 'P' 'N' 'G', which shows the archive decrypted to real images.
        for (Page page : issue.getPages()) {
            String image = page.getPortraitPageOrientation().getPageFileReference().getFilePath();
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(new File(contents, image).toPath()), 4));
        }
    }

    @Test
    public void filesTheConfigNamesAreAccepted() throws Exception {
        AppConfig appConfig = appConfig();

        AssetPack[] pack = {null};
        // The fetch gets its own cache and temporary folders under the test folder, with a scale
        // of 1. The ok flag is ignored, so only a non-null pack ends the wait.
        new AssetPackRequest(appConfig.assetPackManifestUrl, temp.getRoot().getPath(), new Fetch(temp.newFolder("fetch"), temp.newFolder("fetch-temp"), networking),
                1f, app.getResources().getDisplayMetrics()).requestAssetPack((assetPack, ok) -> { pack[0] = assetPack; return Unit.INSTANCE; });
        idleUntil(() -> pack[0] != null);
        assertNotNull(pack[0].getDrawable("AppLogo-48h.png"));

        EditorialPicksGroup[] picks = {null};
        // The picks URL comes from the first tab's configuration, and its group must hold two
        // items.
        new EditorialPicksProvider(appConfig.tabConfigurations[0].editorialPicksConfiguration.getUrl(), networking)
                .load(group -> { picks[0] = group; return Unit.INSTANCE; });
        idleUntil(() -> picks[0] != null);
        assertEquals(2, picks[0].getItems().size());

        // The feed URL is read from the third tab's news feed configuration, and parsing the feed
        // must yield three articles.
        URL feedUrl = new URL(appConfig.tabConfigurations[2].newsFeedConfig.getUrl());
        String feed = load(networking.downloadToMemory(feedUrl)).getResponseAsUTF8String();
        assertEquals(3, NewsFeedParser.INSTANCE.parseNewsFeed(feed).getArticles().length);
    }
}
