/*
 * Manages the versioned MRAID script file in one base directory. The file name is the MRAID
 * version plus a shared suffix; saveMraid writes the script there, and removeOldMraidFiles deletes
 * every other file in the directory that ends with that suffix, so only the current version's file
 * is kept.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.FilenameFilter;

class MraidFiles {
    private final File mBaseDirectory;
    private final File mMraidFile;
    private final String mFilenameSuffix;

    public MraidFiles(@NonNull File baseDirectory, @NonNull String mraidVersion, @NonNull String filenameSuffix) {
        mBaseDirectory = baseDirectory;
        mMraidFile = new File(baseDirectory, mraidVersion + filenameSuffix);
        mFilenameSuffix = filenameSuffix;
    }

    @NonNull
    public File getMraidFile() {
        return mMraidFile;
    }

    /**
     * With version "2" and suffix ".js", "2.js" is kept and "1.js" is deleted; files without the
     * suffix are left alone. A null listing, as when the directory does not exist, leaves nothing
     * to do, and a failed delete is only logged.
     */
    public void removeOldMraidFiles() {
        final File[] oldMraidFiles = mBaseDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename) {
                return filename.endsWith(mFilenameSuffix);
            }
        });

        if (oldMraidFiles != null && oldMraidFiles.length > 0) {
            for (final File oldFile : oldMraidFiles) {
                if (oldFile.getName().equals(mMraidFile.getName())) {
                    continue;
                }
                Log.debug("Deleting old MRAID file: " + oldFile.getName());
                boolean result = oldFile.delete();
                if (!result) {
                    Log.error("Could not delete file: " + oldFile.getName());
                }
            }
        }
    }

    public void saveMraid(@NonNull String mraid) {
        Helpers.saveStringToDisk(mMraidFile, mraid);
    }
}
