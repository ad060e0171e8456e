// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The parts of a multipart body, such as multipart/form-data, in order. */
public class MultipartStream {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]+)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);

    private final byte[] body;
    private final byte[] delimiter;
    private int position;

    public MultipartStream(String contentType, InputStream in) throws IOException {
        Matcher matcher = BOUNDARY.matcher(contentType);
        if (!matcher.find()) {
            throw new IOException("No boundary in content type: " + contentType);
        }
        String boundary = matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
        this.body = in.readAllBytes();
        this.delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter may stand at the very start, without the line break before it.
        int first = indexOf(delimiter, 2, 0);
        position = first < 0 ? body.length : first + delimiter.length - 2;
    }

    /** True while another part follows the current delimiter. */
    public boolean hasNext() {
        return position + 1 < body.length && !(body[position] == '-' && body[position + 1] == '-');
    }

    public Part next() throws IOException {
        if (!hasNext()) {
            throw new IOException("No more parts");
        }
        int headersStart = skipLine(position);
        Map<String, String> headers = new LinkedHashMap<>();
        int lineStart = headersStart;
        while (true) {
            int lineEnd = indexOf("\r\n".getBytes(StandardCharsets.ISO_8859_1), 0, lineStart);
            if (lineEnd < 0) {
                throw new IOException("Unterminated part headers");
            }
            if (lineEnd == lineStart) {
                lineStart += 2;
                break;
            }
            String line = new String(body, lineStart, lineEnd - lineStart, StandardCharsets.UTF_8);
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            lineStart = lineEnd + 2;
        }
        int end = indexOf(delimiter, 0, lineStart);
        if (end < 0) {
            throw new IOException("Unterminated part");
        }
        position = end + delimiter.length;
        return new Part(headers, Arrays.copyOfRange(body, lineStart, end));
    }

    private int skipLine(int from) {
        int end = indexOf("\r\n".getBytes(StandardCharsets.ISO_8859_1), 0, from);
        return end < 0 ? body.length : end + 2;
    }

    /** The index of pattern, without its first skip bytes, at or after from; -1 when absent. */
    private int indexOf(byte[] pattern, int skip, int from) {
        outer:
        for (int i = from; i <= body.length - (pattern.length - skip); i++) {
            for (int j = skip; j < pattern.length; j++) {
                if (body[i + j - skip] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
