/*
 * Downloads the SampleIssue with its encryption, waits for the delegate to report success or
 * failure, and checks the decrypted and extracted files under the app's files directory. It then
 * prepares the issue for presentation and loads the written JSON, whose page and article counts
 * must match the three pages and two articles the sample's XML declares.
 */
package fi.selbenix.maggio.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fi.selbenix.maggio.reader.model.Issue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryIssueDownloadTest {
    private SampleIssue mSample;

    @After
    public void stopServer() {
        mSample.server.stop(0);
    }

    @Test
    public void encryptedIssueIsDownloadedExtractedProcessedAndPrepared() throws Exception {
        mSample = new SampleIssue();
        SampleIssue.configureMaggio();
        SampleIssue.Delegate delegate = new SampleIssue.Delegate();
        LibraryIssue libraryIssue = mSample.startDownload(delegate);
        SampleIssue.waitFor(() -> delegate.succeeded || delegate.error != null);
        assertNull(delegate.error);
        assertTrue(delegate.readyForPresentation);
        assertTrue(libraryIssue.getLoadState().isDoneProcessing());

        // The same directory SampleIssue.startDownload hands to createLibraryIssue.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "issues/sample-1");
        assertTrue(new File(dir, "issue-1.json").exists());
        byte[] page2 = Files.readAllBytes(new File(dir, "contents-1/pages/2.png").toPath());
        // The first four bytes of a PNG signature; the served archive is AES ciphertext, so
        // finding them shows it was decrypted before extraction.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(page2, 4));

        SampleIssue.prepare(libraryIssue, delegate);
        assertNull(delegate.error);
        assertTrue(libraryIssue.isPreparedForPresentation());
        Issue issue = Issue.loadIssue(new File(dir, "issue-1.json"));
        assertEquals(3, issue.getPages().size());
        assertEquals(2, issue.getArticles().size());
    }
}
