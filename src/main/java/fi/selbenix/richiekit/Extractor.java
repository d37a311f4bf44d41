/*
 * Unpacks an archive stream entry by entry: a subclass supplies the format-specific reader through
 * getCompressedStream, and extractInternal walks its entries, handing directories and file bytes
 * to a FileReceiver. For each file the receiver gets beginReceivingFile, then
 * takeEphemeralFileData once per chunk, then endReceivingFile, and any false return stops the
 * whole extraction. FileSystemFileReceiver writes each file under a root directory via a temp file
 * renamed into place, refusing paths that resolve outside the root. An optional Listener hears
 * start, each finished file and completion, and can veto single files.
 */
package fi.selbenix.richiekit;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class Extractor {
    /**
     * getNextEntry moves to the next entry or returns null at the end, and read fills the buffer
     * from the current entry, returning -1 once that entry is used up, which the copy loop in
     * extractInternal relies on.
     */
    abstract static class CompressedInputStream implements Closeable {
        CompressedInputStream(InputStream inputStream) { }
        protected abstract CompressedEntry getNextEntry() throws IOException;
        protected abstract int read(byte buffer[], int offset, int length) throws IOException;
        public abstract void close() throws IOException;
    }

    abstract static class CompressedEntry {
        protected abstract boolean isDirectory();
        protected abstract String getRelativePath();
        protected abstract long getSize();

        /**
         * Splits on the platform separator: where it is '/', "a/b/c.txt" gives "c.txt", and a path
         * with no separator is returned whole.
         */
        protected String getFileName() {
            String path = getRelativePath();

            int lastSlash = path.lastIndexOf(File.separatorChar);
            if (lastSlash == -1)
                return path;
            else
                return path.substring(lastSlash + 1);
        }
    }

    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * If the file cannot be opened this returns false before extraction starts, so the listener
     * gets neither onStart nor onComplete.
     */
    public boolean extract(File source, File destination) {
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(source);
        } catch (IOException exception) {
            Log.error(exception);
            return false;
        }

        return extract(inputStream, destination);
    }

    public boolean extract(InputStream inputStream, File destinationRoot) {
        return extract(inputStream, new FileSystemFileReceiver(destinationRoot));
    }

    public interface FileReceiver {
        boolean prepareReceiving();
        boolean foundDirectory(String relativePath);
        boolean beginReceivingFile(String relativePath);
        boolean takeEphemeralFileData(byte data[], int offset, int length);
        boolean endReceivingFile();
    }

    /**
     * The three mutable fields are null between files; beginReceivingFile sets them and
     * endReceivingFile or abortReceivingFile clears them, which the assertions in each callback
     * check.
     */
    public static class FileSystemFileReceiver implements FileReceiver {
        final File mDestinationBaseDir;

        File mTempFile = null;
        File mDestinationFile = null;
        BufferedOutputStream mFileOutputStream = null;

        public FileSystemFileReceiver(File destinationRoot) {
            mDestinationBaseDir = destinationRoot;
        }

        @Override
        public boolean prepareReceiving() {
            // A root that is an existing regular file, or a missing one that mkdirs cannot create,
            // fails extraction before any entry is read.
            if (mDestinationBaseDir.exists() && mDestinationBaseDir.isFile()) {
                Log.error("Cannot extract to destination - path exists and is a file: " + mDestinationBaseDir);
                return false;
            }

            if (!mDestinationBaseDir.exists() && !mDestinationBaseDir.mkdirs()) {
                Log.error("Couldn't create destination directory at " + mDestinationBaseDir);
                return false;
            }

            Log.debug("Extracting to " + mDestinationBaseDir);
            return true;
        }

        @Override
        public boolean foundDirectory(String relativePath) {
            Assertions.assertTrue(mTempFile == null);
            Assertions.assertTrue(mDestinationFile == null);
            Assertions.assertTrue(mFileOutputStream == null);

            // An entry such as "../x" resolves outside the root and is rejected instead of being
            // created.
            File destDir = new File(mDestinationBaseDir, relativePath);
            if (!isInsideDestination(destDir)) {
                Log.error("Entry path is outside the destination directory: " + destDir);
                return false;
            }
            if (!destDir.exists() && !destDir.mkdirs()) {
                Log.error("Couldn't create destination directory for file: " + destDir);
                return false;
            }

            return true;
        }

        @Override
        public boolean beginReceivingFile(String relativePath) {
            Assertions.assertTrue(mTempFile == null);
            Assertions.assertTrue(mDestinationFile == null);
            Assertions.assertTrue(mFileOutputStream == null);

            File destination = new File(mDestinationBaseDir, relativePath);
            if (!isInsideDestination(destination)) {
                Log.error("Entry path is outside the destination directory: " + destination);
                return false;
            }
            mDestinationFile = destination;

            // Parent directories are created here, so a file does not depend on its directory
            // entry having been seen first.
            File destinationDir = mDestinationFile.getParentFile();
            if (!createDirectoriesIfNeeded(destinationDir)) {
                Log.error("Could not create directory: " + destinationDir.getAbsolutePath());
                return false;
            }

            try {
                // The temp file sits in the target's own directory, so the later renameTo stays
                // inside one directory; the null suffix gives the default ".tmp".
                mTempFile = File.createTempFile(mDestinationFile.getName() + "-", null, destinationDir);
                mFileOutputStream = new BufferedOutputStream(new FileOutputStream(mTempFile), BUFFER_MAX);
            } catch (IOException exception) {
                Log.error("Couldn't create temp file", exception);
                return false;
            }

            return true;
        }

        /**
         * The caller reuses the buffer for the next chunk, so the bytes must be written before
         * returning; on a write error the partial temp file is deleted and the state cleared.
         */
        @Override
        public boolean takeEphemeralFileData(byte[] data, int offset, int length) {
            Assertions.assertTrue(mFileOutputStream != null);

            try {
                mFileOutputStream.write(data, offset, length);
            } catch (IOException exception) {
                Log.error("Couldn't create write data to file", exception);
                abortReceivingFile();
                return false;
            }

            return true;
        }

        @Override
        public boolean endReceivingFile() {
            Assertions.assertTrue(mFileOutputStream != null);
            Assertions.assertTrue(mDestinationFile != null);

            // Closing flushes the buffered bytes into the temp file before it is renamed.
            IOUtils.closeQuietly(mFileOutputStream);
            // An existing file at the target is removed first so the rename can replace output
            // from an earlier extraction.
            mDestinationFile.delete();
            File tempFile = mTempFile;
            File destFile = mDestinationFile;
            // State is cleared before the rename, so even after a failed rename the assertions of
            // the next callback hold.
            mTempFile = null;
            mDestinationFile = null;
            mFileOutputStream = null;

            if (tempFile != null && ! tempFile.renameTo(destFile)) {
                Log.error(String.format("failed to rename %s -> %s, exiting extractInternal", tempFile, destFile));
                return false;
            }

            return true;
        }

        private static boolean createDirectoriesIfNeeded(File file) {
            return file.exists() || file.mkdirs();
        }

        /**
         * The destination is untouched here, since nothing has been renamed onto it yet.
         */
        private void abortReceivingFile() {
            IOUtils.closeQuietly(mFileOutputStream);
            if (mTempFile != null)
                mTempFile.delete();
            mTempFile = null;
            mDestinationFile = null;
            mFileOutputStream = null;
        }

        // Rejects entries whose path resolves outside the destination directory.
        private boolean isInsideDestination(File file) {
            try {
                // Canonical paths resolve ".." and symbolic links before comparing; appending the
                // separator stops a root of "/data/out" from accepting "/data/outside/f". A path
                // that cannot be canonicalised counts as outside.
                String basePath = mDestinationBaseDir.getCanonicalPath();
                String path = file.getCanonicalPath();
                return path.equals(basePath) || path.startsWith(basePath + File.separator);
            } catch (IOException exception) {
                return false;
            }
        }
    }

    static private final int BUFFER_MAX = 8192;

    private void notifyListenerOnStart() {
        if(mListener != null) {
            mListener.onStart();
        }
    }

    private void notifyListenerOnExtractedFile(String path) {
        if(mListener != null) {
            mListener.onExtractedFile(path);
        }
    }

    private void notifyListenerOnComplete(Extractor extractor, boolean successful) {
        if(mListener != null) {
            mListener.onComplete(extractor, successful);
        }
    }

    public boolean extract(InputStream inputStream, FileReceiver fileReceiver) {
        notifyListenerOnStart();
        boolean successful = extractInternal(inputStream, fileReceiver);
        notifyListenerOnComplete(this, successful);
        return successful;
    }

    private boolean extractInternal(InputStream source, FileReceiver fileReceiver) {
        // The compressed wrapper does not exist yet, so the raw source is closed directly.
        if (!fileReceiver.prepareReceiving()) {
            IOUtils.closeQuietly(source);
            return false;
        }

        CompressedInputStream inputStream = getCompressedStream(source);
        CompressedEntry entry;
        int bufferLengthOrEOF;
        byte buf[];

        try {
            // Returning false inside the try still runs the finally block, so the compressed
            // stream is closed on every exit.
            while ((entry = inputStream.getNextEntry()) != null) {
                String path = entry.getRelativePath();

                // Directory entries bypass the listener's filter and are not reported through
                // onExtractedFile.
                if (entry.isDirectory()) {
                    if (!fileReceiver.foundDirectory(path))
                        return false;
                    else
                        continue;
                }

                // A skipped file's data is never read here; moving past it is left to the next
                // getNextEntry call.
                if (!shouldExtractFileEntry(entry)) {
                    Log.debug("Skipping file '" + entry.getRelativePath() + "'.");
                    continue;
                } else {
                    Log.debug("Extracting file '" + entry.getRelativePath() + "'.");
                }

                if (!fileReceiver.beginReceivingFile(path))
                    return false;

                // Only the first bufferLengthOrEOF bytes of each chunk of at most BUFFER_MAX are
                // passed on.
                buf = new byte[BUFFER_MAX];
                while((bufferLengthOrEOF = inputStream.read(buf, 0, BUFFER_MAX)) != -1) {
                    if (!fileReceiver.takeEphemeralFileData(buf, 0, bufferLengthOrEOF))
                        return false;
                }

                if (!fileReceiver.endReceivingFile())
                    return false;

                notifyListenerOnExtractedFile(path);
            }

            Log.verbose("no more entries in stream");
        } catch (IOException exception) {
            Log.error("Extract failed: " + exception.getMessage(), exception);
            // Only the file-system receiver is cleaned up here, deleting the temp file of a partly
            // read entry.
            if (fileReceiver instanceof FileSystemFileReceiver)
                ((FileSystemFileReceiver) fileReceiver).abortReceivingFile();
            return false;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        return true;
    }

    private boolean shouldExtractFileEntry(CompressedEntry entry) {
        if (mListener != null) {
            return mListener.shouldExtractFile(entry.getRelativePath(), entry.getSize());
        } else {
            return true;
        }
    }

    abstract protected CompressedInputStream getCompressedStream(InputStream inputStream);

    /**
     * Every callback has a no-op or accept-all default, so a subclass overrides only what it
     * needs.
     */
    public abstract static class Listener {
        public void onStart() {
        }

        public boolean shouldExtractFile(String path, long size) {
            return true;
        }

        public void onExtractedFile(String path) {
        }

        public void onComplete(Extractor extractor, boolean successful) {
        }
    }
}
