package fi.valnotia.basics.spring.util;

import fi.valnotia.utils.spliterator.MatcherSpliterator;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

public class JsonParseUtils {

    /**
     * Element names must start with a letter, which keeps them free of regex metacharacters when
     * inserted into the pattern.
     */
    private static final Pattern ELEMENT_NAME_REGEX = Pattern.compile("[a-zA-Z][a-zA-Z_0-9\\-]*");

    private static final JsonMapper JSON_MAPPER = new JsonMapper();

    private JsonParseUtils() {
    }

    /**
     * Parses a text-element with spliterators.
     *
     * @param json
     * @param element
     * @return stream of elements
     */
    public static Stream<String> parseTextElements(String json, String element) {
        if (!ELEMENT_NAME_REGEX.matcher(element).matches()) {
            throw new IllegalArgumentException("Invalid element name: " + element);
        }
        // The value group matches a quoted JSON string, allowing escaped quotes and backslashes
        // inside it; only string values are matched, not numbers or objects.
        final Pattern regex = Pattern.compile(
                createElementRegex(element) + "(\"(?:(?<!\\\\)[^\"]*(?<!\\\\)(?:\\\\\\\\)*(?:\\\\\")?)*\")");
        Matcher matcher = regex.matcher(json);
        // Group 1 is the quoted value including its quotes, which the unescape step removes by
        // parsing it as a JSON string.
        return StreamSupport.stream(new MatcherSpliterator(matcher, 1), false).map(JsonParseUtils::unescape);
    }

    /**
     * Parses the first text-element. Returns empty Optional if the element either didn't exist or was blank.
     *
     * @param json
     * @param element
     * @return Optional.empty if element doesn't exist or is blank
     */
    public static Optional<String> parseFirstTextElement(String json, String element) {
        // A blank first match yields empty and later matches are not considered.
        return parseTextElements(json, element).findFirst().filter(s -> !s.isBlank());
    }

    private static String createElementRegex(String element) {
        return String.format("\"%s\"\\s*:\\s*", element);
    }

    private static String unescape(String value) {
        // Falls back to the raw matched value if it cannot be parsed as a JSON string
        try {
            return JSON_MAPPER.readValue(value, String.class);
        } catch (JacksonException e) {
            return value;
        }
    }
}
