// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public final class UriUtils {

    private UriUtils() {
    }

    /** Percent-encodes a value so that it can stand anywhere in a URI. */
    public static String encode(String value) {
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The user of the URI's user info, or null. */
    public static String getUserName(URI uri) {
        String userInfo = uri.getRawUserInfo();
        if (userInfo == null) {
            return null;
        }
        int colon = userInfo.indexOf(':');
        return decode(colon < 0 ? userInfo : userInfo.substring(0, colon));
    }

    /** The password of the URI's user info, or null. */
    public static String getPassword(URI uri) {
        String userInfo = uri.getRawUserInfo();
        int colon = userInfo == null ? -1 : userInfo.indexOf(':');
        return colon < 0 ? null : decode(userInfo.substring(colon + 1));
    }

    /** A parameter of a fragment such as "#ssl=true&from=a@b.c". */
    public static Optional<String> getFragmentParameter(URI uri, String name) {
        String fragment = uri.getRawFragment();
        if (fragment == null) {
            return Optional.empty();
        }
        for (String pair : fragment.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (key.equals(name)) {
                return Optional.of(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return Optional.empty();
    }

    private static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
