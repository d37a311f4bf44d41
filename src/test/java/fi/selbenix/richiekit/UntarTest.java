/*
 * Checks three things about Untar.extract. It writes each tar entry under the destination folder.
 * For a path that climbs out with .., it returns false and writes nothing outside the folder. When
 * the archive is cut short, it leaves no partial file. tar() builds each archive in memory from
 * name and content pairs with Commons Compress.
 */
package fi.selbenix.richiekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UntarTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Arguments alternate name and content; an odd count makes the last content read run past the
     * array.
     */
    private static byte[] tar(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                byte[] data = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(namesAndContents[i]);
                entry.setSize(data.length);
                out.putArchiveEntry(entry);
                out.write(data);
                out.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void extractsEachFileIntoItsFolder() throws Exception {
        File destination = new File(temp.getRoot(), "issue");
        byte[] archive = tar("pages/1.jpg", "first page", "issue.xml", "<issue/>");

        assertTrue(new Untar().extract(new ByteArrayInputStream(archive), destination));

        assertArrayEquals("first page".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(destination, "pages/1.jpg").toPath()));
        assertArrayEquals("<issue/>".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(destination, "issue.xml").toPath()));
    }

    @Test
    public void refusesAnEntryThatLeavesTheDestination() throws Exception {
        File destination = new File(temp.getRoot(), "issue");
        // The entry's path resolves to the destination's parent, the temporary root, which the
        // second assertion checks.
        byte[] archive = tar("../outside.txt", "escaped");

        assertFalse(new Untar().extract(new ByteArrayInputStream(archive), destination));
        assertFalse(new File(temp.getRoot(), "outside.txt").exists());
    }

    @Test
    public void truncatedArchiveLeavesNoPartialFile() throws Exception {
        File destination = new File(temp.getRoot(), "issue");
        // The entry is a 512-byte header and 20000 bytes of data; cutting the archive to 10512
        // bytes keeps the header and 10000 of those bytes.
        byte[] archive = tar("pages/1.jpg", "x".repeat(20000));

        assertFalse(new Untar().extract(new ByteArrayInputStream(Arrays.copyOf(archive, 10512)), destination));
        // File.list() returns null for a missing folder, so this expects pages to have been
        // created and then left empty.
        assertArrayEquals(new String[0], new File(destination, "pages").list());
    }
}
