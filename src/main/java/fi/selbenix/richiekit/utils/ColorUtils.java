package fi.selbenix.richiekit.utils;

public class ColorUtils
{
    /**
     * Parses "RRGGBB" or "#RRGGBB" (an "AARRGGBB" form keeps its alpha) into an opaque colour int.
     */
    public static int colorFromRGBHexString(String hex)
    {
        String digits = hex.startsWith("#") ? hex.substring(1) : hex;
        int color = (int) Long.parseLong(digits, 16);
        return digits.length() <= 6 ? color | 0xFF000000 : color;
    }
}
