package fi.selbenix.richiekit.files;

/**
 * One blob of stored data: read returns null when nothing can be read.
 */
public interface DataStore
{
    byte[] read();

    boolean write(byte[] data);
}
