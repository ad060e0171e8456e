// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class ServerUtils {

    /** The name of the host this instance runs on. */
    public static final String LOCAL_HOST_NAME = localHostName();

    private ServerUtils() {
    }

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return NullSafetyUtils.denull(System.getenv("HOSTNAME"), "localhost");
        }
    }
}
