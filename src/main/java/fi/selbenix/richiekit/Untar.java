/*
 * Adapts the Apache Commons Compress tar reader to Extractor. The stream wraps a
 * TarArchiveInputStream and hands out one entry at a time until the reader returns null. Reads
 * return data from the current entry only, and close closes the tar stream. Each entry wraps a tar
 * header and reports its path, whether it is a directory, and its size.
 */
package fi.selbenix.richiekit;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class Untar extends Extractor {

    @Override
    protected CompressedInputStream getCompressedStream(InputStream inputStream) {
        return new UntarCompressedInputStream(inputStream);
    }

    class UntarCompressedInputStream extends CompressedInputStream {

        private TarArchiveInputStream mTarInputStream;

        UntarCompressedInputStream(InputStream inputStream) {
            super(inputStream);
            mTarInputStream = new TarArchiveInputStream(inputStream);
        }

        protected CompressedEntry getNextEntry() throws IOException {

            // Moving to the next entry skips any unread data of the current one.
            TarArchiveEntry entry = mTarInputStream.getNextTarEntry();
            if (entry == null) {
                return null;
            }

            return new UntarCompressedEntry(entry);
        }

        protected int read(byte[] buffer, int start, int length) throws IOException {
            // Reads stop at the end of the current entry, where this returns -1 until getNextEntry
            // moves on.
            return mTarInputStream.read(buffer, start, length);
        }

        public void close() throws IOException {
            mTarInputStream.close();
        }
    }

    class UntarCompressedEntry extends Extractor.CompressedEntry {

        private TarArchiveEntry mTarEntry;

        private UntarCompressedEntry(TarArchiveEntry entry) {
            mTarEntry = entry;
        }

        protected String getRelativePath() {
            return mTarEntry.getName().toString();
        }

        protected boolean isDirectory() {
            return mTarEntry.isDirectory();
        }

        protected long getSize() {
            // The size comes from the tar header.
            return mTarEntry.getSize();
        }

    }

}
