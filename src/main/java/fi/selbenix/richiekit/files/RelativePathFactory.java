/*
 * Converts between absolute paths under one fixed root and RelativePath values. Going from
 * absolute to relative strips the root prefix and tags the result with the root identifier
 * "Default"; going from a stored map rebuilds the absolute path from the root.
 */
package fi.selbenix.richiekit.files;

import java.io.File;
import java.util.HashMap;

public class RelativePathFactory
{
    private final String mRootPath;

    public RelativePathFactory(String absoluteRootPath)
    {
        // A trailing slash is added if missing so the prefix check matches whole directory names:
        // with root '/data/app', '/data/apps/x' is rejected and '/data/app/x' gives 'x'.
        if(!absoluteRootPath.endsWith("/"))
        {
            mRootPath = absoluteRootPath + "/";
        }
        else
        {
            mRootPath = absoluteRootPath;
        }
    }

    public RelativePath relativePath(String absolutePath)
    {
        //ensure absolute path is within root
        if(!absolutePath.startsWith(mRootPath))
        {
            return null;
        }

        String relativePath = absolutePath.substring(mRootPath.length());
        return new RelativePath("Default", relativePath, absolutePath);
    }

    public RelativePath relativePath(HashMap<String, String> dictionaryRepresentation)
    {
        RelativePath relativePath = new RelativePath(dictionaryRepresentation);
        String relativePathString = relativePath.relativePath();
        if(relativePathString == null)
        {
            return null;
        }
        // The path is joined to this factory's root whatever root identifier the map holds.
        File absolutePathFile = new File(mRootPath, relativePathString);
        String absolutePath = absolutePathFile.getAbsolutePath();
        relativePath.setAbsolutePath(absolutePath);
        return relativePath;
    }
}
