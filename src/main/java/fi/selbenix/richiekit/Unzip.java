/*
 * Plugs ZIP reading into Extractor. getCompressedStream wraps the source in a buffered
 * ZipInputStream, getNextEntry advances that stream and rejects names that are absolute or contain
 * a ".." segment, and read pulls bytes of the current entry from the same stream. Entries are
 * wrapped so the base class sees their name, directory flag and size.
 */
package fi.selbenix.richiekit;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip extends Extractor
{

    @Override
    protected CompressedInputStream getCompressedStream(InputStream source)
    {
        return new UnzipCompressedInputStream(source);
    }

    class UnzipCompressedInputStream extends CompressedInputStream
    {
        private ZipInputStream mZipInputStream;

        UnzipCompressedInputStream(InputStream source)
        {
            super(source);
            mZipInputStream = new ZipInputStream(new BufferedInputStream(source));
        }

        @Override
        protected CompressedEntry getNextEntry() throws IOException
        {
            // A null entry means the archive has no more entries, and that null is returned as is.
            ZipEntry entry = mZipInputStream.getNextEntry();
            if(entry == null)
            {
                return null;
            }
            // Rejecting here ends the pass with an IOException at the first bad name instead of
            // skipping that entry.
            if(!isRelativeEntryName(entry.getName()))
            {
                throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
            }
            return new UnzipCompressedEntry(entry);
        }

        /**
         * Both '/' and '\\' count as separators, so 'a\\..\\b' is caught as well as 'a/../b', and
         * a leading separator of either kind counts as absolute; e.g. 'docs/./x.txt' passes, while
         * '../x' and 'a/b/../c' fail.
         */
        private boolean isRelativeEntryName(String name)
        {
            if(name.startsWith("/") || name.startsWith("\\"))
            {
                return false;
            }
            for(String segment : name.split("[/\\\\]"))
            {
                if(segment.equals(".."))
                {
                    return false;
                }
            }
            return true;
        }

        /**
         * Reads from the entry last returned by getNextEntry; ZipInputStream returns -1 at the end
         * of that entry.
         */
        @Override
        protected int read(byte[] buffer, int offset, int length) throws IOException
        {
            return mZipInputStream.read(buffer, offset, length);
        }

        /**
         * Closing the ZipInputStream also closes the buffered wrapper and the source beneath it.
         */
        @Override
        public void close() throws IOException
        {
            mZipInputStream.close();
        }
    }

    class UnzipCompressedEntry extends CompressedEntry
    {
        private ZipEntry mZipEntry;

        private UnzipCompressedEntry(ZipEntry zipEntry)
        {
            this.mZipEntry = zipEntry;
        }

        @Override
        protected String getRelativePath()
        {
            return mZipEntry.getName();
        }

        @Override
        protected boolean isDirectory()
        {
            return mZipEntry.isDirectory();
        }

        @Override
        protected long getSize()
        {
            // ZipEntry.getSize returns -1 when the size is not known, which in a streamed archive
            // can hold until the entry has been read.
            return mZipEntry.getSize();
        }
    }
}
