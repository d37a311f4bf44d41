/*
 * Value type naming a file by a root identifier plus a path under that root, with an absolute path
 * that can be set. Equality and hashCode use only the root identifier and relative path, so two
 * instances whose absolute paths differ still compare equal. dictionaryRepresentation and the map
 * constructor convert to and from a two-key map; the absolute path is not part of that map and has
 * to be set afterwards with setAbsolutePath.
 */
package fi.selbenix.richiekit.files;

import java.util.HashMap;

public class RelativePath
{
    private final String mRootIdentifier;
    private final String mRelativePath;
    private String mAbsolutePath;
    private final String ROOT_ID_KEY = "rootIdentifier";
    private final String RELATIVE_PATH_KEY = "relativePath";


    public RelativePath(String rootIdentifier,
                        String relativePath,
                        String absolutePath)
    {
        mRootIdentifier = rootIdentifier;
        mRelativePath = relativePath;
        mAbsolutePath = absolutePath;
    }

    /**
     * The absolute path stays null here, and any key missing from the map leaves its field null.
     */
    public RelativePath(HashMap<String, String> dictionaryRepresentation)
    {
        mRootIdentifier = dictionaryRepresentation.get(ROOT_ID_KEY);
        mRelativePath = dictionaryRepresentation.get(RELATIVE_PATH_KEY);
    }

    public void setAbsolutePath(String absolutePath)
    {
        mAbsolutePath = absolutePath;
    }

    public String relativePath()
    {
        return mRelativePath;
    }

    public String absolutePath()
    {
        return mAbsolutePath;
    }

    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        RelativePath path = (RelativePath) o;
        return path.mRootIdentifier.equals(mRootIdentifier) &&
                path.mRelativePath.equals(mRelativePath);
    }

    public int hashCode()
    {
        int code = mRootIdentifier.hashCode();
        // XOR of the two hashes; equal objects get equal codes because equals compares the same
        // two fields.
        code ^= mRelativePath.hashCode();
        return code;
    }

    public HashMap<String, String> dictionaryRepresentation()
    {
        HashMap<String, String> map = new HashMap<>();
        map.put(ROOT_ID_KEY, mRootIdentifier);
        map.put(RELATIVE_PATH_KEY, mRelativePath);
        return map;
    }
}
