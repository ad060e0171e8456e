// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.format;

import java.util.HexFormat;

public final class FormatUtils {

    private FormatUtils() {
    }

    /** String.format, also with no arguments; null gives null. */
    public static String format(String format, Object... args) {
        return format == null ? null : String.format(format, args);
    }

    /** Cuts the text to at most max characters, ending it with "..." when cut; null gives null. */
    public static String truncatePretty(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return max <= 3 ? text.substring(0, max) : text.substring(0, max - 3) + "...";
    }

    public static String toHex(byte[] data) {
        return HexFormat.of().formatHex(data);
    }

    public static String padLeft(String text, int width, char pad) {
        return text.length() >= width ? text : String.valueOf(pad).repeat(width - text.length()) + text;
    }
}
