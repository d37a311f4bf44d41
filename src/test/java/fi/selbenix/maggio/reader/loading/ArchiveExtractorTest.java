/*
 * Checks that ArchiveExtractor decrypts and unpacks an AES-CBC encrypted tar while the source file
 * is still growing. It also checks that the loading pipeline gives up with a TimeoutException when
 * the source never reaches its expected length. encryptedTar builds the archive in memory, the
 * extractor() listener records results into the shared fields, and waitForResult drives the main
 * looper until a result has been recorded. A test that reuses the fields must reset mSucceeded to
 * null first, because waitForResult stops as soon as it is non-null.
 */
package fi.selbenix.maggio.reader.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fi.selbenix.maggio.reader.loading.pipeline.PipelineProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveExtractorTest {

    /**
     * Hex strings that hex() turns into the AES key and IV; the same pair encrypts in encryptedTar
     * and is handed to the decryptor, so changing one side alone breaks decryption.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f";
    private static final String IV = "0f0e0d0c0b0a09080706050403020100";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * File paths in the order onExtractedFile reported them; the test compares them with an
     * ordered list.
     */
    private final List<String> mExtracted = new ArrayList<>();
    private Boolean mSucceeded;
    private Exception mError;

    /**
     * Each page i is 30000 + i bytes, all set to the value i, so sizes and contents tell the pages
     * apart: page 2 is 30002 bytes ending in 2. Tar pads entries and the archive to 512-byte
     * records, so the plain bytes are a whole number of 16-byte AES blocks, as AES/CBC/NoPadding
     * requires.
     */
    private static byte[] encryptedTar(int pages) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(bytes)) {
            for (int i = 1; i <= pages; i++) {
                byte[] data = new byte[30000 + i];
                Arrays.fill(data, (byte) i);
                TarArchiveEntry entry = new TarArchiveEntry("pages/" + i + ".jpg");
                entry.setSize(data.length);
                out.putArchiveEntry(entry);
                out.write(data);
                out.closeArchiveEntry();
            }
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(KEY), "AES"), new IvParameterSpec(hex(IV)));
        return cipher.doFinal(bytes.toByteArray());
    }

    /**
     * Parses two hex digits per byte; with an odd-length string the last digit is ignored.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private ArchiveExtractor extractor() {
        ArchiveExtractor extractor = new ArchiveExtractor();
        extractor.setListener(new ArchiveExtractor.Listener() {
            @Override
            public void onExtractionSucceeded(ArchiveExtractor e) {
                mSucceeded = true;
            }

            @Override
            public void onExtractionFailed(ArchiveExtractor e, Exception error) {
                mSucceeded = false;
                mError = error;
            }

            @Override
            public void onExtractedFile(ArchiveExtractor e, String relativeFilePath) {
                mExtracted.add(relativeFilePath);
            }
        });
        return extractor;
    }

    /**
     * Runs at most 1000 rounds of a 10 ms sleep, about 10 s, idling the main looper each time so
     * callbacks queued there can run; on timeout it returns silently and leaves the assertions to
     * report the failure.
     */
    private void waitForResult() throws InterruptedException {
        for (int i = 0; i < 1000 && mSucceeded == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void decryptsAndExtractsArchiveWhileItIsStillBeingWritten() throws Exception {
        byte[] archive = encryptedTar(3);
        File source = temp.newFile("Archive.tar");
        File contents = temp.newFolder("contents-1");
        FileOutputStream out = new FileOutputStream(source);
        // Only the first 40000 bytes are on disk when extraction starts: page 1 takes a 512-byte
        // header plus 30001 bytes padded to 30208, ending at 30720, so the cut lands inside page
        // 2's data. 40000 is 2500 whole AES blocks, and CBC lets that prefix be decrypted without
        // the rest.
        out.write(archive, 0, 40000);
        out.flush();

        ArchiveExtractor extractor = extractor();
        extractor.startExtracting(source, contents, CryptorDataProcessor.newAESNoPaddingDecryptor(IV, KEY));
        // Gives the extractor time to start on the partial file before the rest is appended.
        Thread.sleep(200);
        out.write(archive, 40000, archive.length - 40000);
        out.close();
        // The size and the readable notice come only after the remaining bytes are written and
        // closed, so the data is on disk before the extractor is told it can read further.
        extractor.setSourceFileSize(archive.length);
        extractor.noteBytesAreReadableFromSourceFile();
        waitForResult();

        assertEquals(Boolean.TRUE, mSucceeded);
        assertEquals(Arrays.asList("pages/1.jpg", "pages/2.jpg", "pages/3.jpg"), mExtracted);
        byte[] page2 = Files.readAllBytes(new File(contents, "pages/2.jpg").toPath());
        assertEquals(30002, page2.length);
        // Index 30001 is page 2's last byte, filled with the value 2.
        assertEquals(2, page2[30001]);

        // A second run finds the finished state and reports the files without reading the archive.
        mExtracted.clear();
        mSucceeded = null;
        // With a path that does not exist and a null processor, success can only come from the
        // state saved in contents.
        extractor().startExtracting(new File(temp.getRoot(), "missing.tar"), contents, null);
        waitForResult();
        assertEquals(Boolean.TRUE, mSucceeded);
        assertEquals(3, mExtracted.size());
    }

    @Test
    public void pipelineFailsWhenTheSourceStopsGrowing() throws Exception {
        byte[] archive = encryptedTar(1);
        File source = temp.newFile("Archive.tar");
        // Only the first 1024 bytes are written and nothing more is ever appended, while the
        // expected length below is the whole archive.
        Files.write(source.toPath(), Arrays.copyOf(archive, 1024));
        // A one-element array so the anonymous listener can hand the error back to the test.
        final Exception[] error = new Exception[1];
        // With 300 ms as the longest wait for new data, the stalled source should end in an error
        // well inside the test's polling window of about 3 s.
        new PipelineProcessor.PipelineBuilder()
                .withDataProcessor(CryptorDataProcessor.newAESNoPaddingDecryptor(IV, KEY))
                .withOutputDirectory(temp.newFolder("out"))
                .withSourceFile(source)
                .withSourceFileExpectedLength(archive.length)
                .withSourceFileMaxDataWaitMillis(300)
                .withPipeListener(new PipelineProcessor.AbstractPipe.OnPipeCallbacksSupport() {
                    @Override
                    public void onPipeError(PipelineProcessor.AbstractPipe pipe, PipelineProcessor.AbstractPipe.Result result) {
                        error[0] = result.exception;
                    }
                })
                .execute();
        for (int i = 0; i < 300 && error[0] == null; i++) {
            Thread.sleep(10);
        }

        // The error is passed as the message so a failure shows what arrived instead of a
        // TimeoutException.
        assertTrue(String.valueOf(error[0]), error[0] instanceof TimeoutException);
    }
}
