// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One part of a multipart body. */
public class Part {

    private final Map<String, String> headers;
    private final byte[] content;

    Part(Map<String, String> headers, byte[] content) {
        this.headers = headers;
        this.content = content;
    }

    /** The name attribute of the Content-Disposition header. */
    public String getName() {
        return getHeaderAttribute("Content-Disposition", "name");
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }

    /** An attribute such as filename="a.txt" of a header, unquoted; null when absent. */
    public String getHeaderAttribute(String header, String attribute) {
        String value = headers.get(header.toLowerCase());
        if (value == null) {
            return null;
        }
        Matcher matcher = Pattern.compile(";\\s*" + Pattern.quote(attribute) + "\\s*=\\s*(\"([^\"]*)\"|[^;\\s]*)", Pattern.CASE_INSENSITIVE)
                .matcher(value);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
    }
}
