package fi.selbenix.richiekit.files;

import fi.selbenix.richiekit.Helpers;

/**
 * Turns a URL into one path component that is safe on the file system and differs for every URL.
 */
public class SafeFileNamer
{
    /**
     * The URL's last path segment, reduced to letters, digits, '.', '-' and '_', followed by the
     * SHA-256 of the whole URL.
     */
    public static String uniqueFileSystemSafePathComponentFromUrl(String url)
    {
        String name = url.replaceAll("[?#].*$", "").replaceAll("/+$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64)
        {
            name = name.substring(name.length() - 64);
        }
        return name + "-" + Helpers.sha256Hash(url);
    }
}
