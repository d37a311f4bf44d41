package fi.selbenix.maggio.reader.util;

/**
 * An image purpose is a base purpose, 1 for the thumbnail grid or 2 for the page pager, plus a
 * flag telling whether a thumbnail-sized or a normal-sized image is wanted.
 */
public class ImagePurpose {

    private static final int SIZE_THUMBNAIL = 0x10;

    private ImagePurpose() {}

    public static boolean isSizeThumbnail(int imagePurpose) {
        return (imagePurpose & SIZE_THUMBNAIL) != 0;
    }

    public static int withSizeNormal(int imagePurpose) {
        return imagePurpose & ~SIZE_THUMBNAIL;
    }

    public static int withSizeThumbnail(int imagePurpose) {
        return imagePurpose | SIZE_THUMBNAIL;
    }

    public static String toString(int imagePurpose) {
        int base = withSizeNormal(imagePurpose);
        return (base == 1 ? "grid" : base == 2 ? "pager" : "purpose " + base)
                + (isSizeThumbnail(imagePurpose) ? ", thumbnail size" : ", normal size");
    }
}
