package fi.selbenix.maggio.reader.loading.pipeline;

/**
 * The state of a source file that may still be growing. The writer sets totalFileSize once known
 * (0 until then) and calls notifyAll on this object when more bytes can be read.
 */
public class FileStatus {
    public volatile long totalFileSize;
}
