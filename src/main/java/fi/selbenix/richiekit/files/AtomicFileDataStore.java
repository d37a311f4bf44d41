/*
 * DataStore that reads and writes a whole file as a byte array by passing the work to
 * Helpers.loadBytesFromDisk and Helpers.saveBytesToDisk, returning their results unchanged.
 */
package fi.selbenix.richiekit.files;

import fi.selbenix.richiekit.Helpers;

import java.io.File;

public class AtomicFileDataStore implements DataStore
{
    private final File mFile;

    public AtomicFileDataStore(File file)
    {
        mFile = file;
    }

    public byte[] read()
    {
        return Helpers.loadBytesFromDisk(mFile);
    }

    public boolean write(byte[] data)
    {
        return Helpers.saveBytesToDisk(mFile, data);
    }
}
