// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces tags of the form {@code @Name@} in text.
 */
public final class TagUtils {

    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    /** {@code @Timestamp@}: the current local time, for example 20240131235959123. */
    public static final Tag TIMESTAMP = new Tag(Pattern.compile("@Timestamp@", Pattern.CASE_INSENSITIVE)) {
        @Override
        protected String replace(String occurence) {
            return LocalDateTime.now().format(TIMESTAMP_FORMAT);
        }
    };

    private TagUtils() {
    }

    /** A tag whose every match is replaced by {@link #replace(String)}. */
    public static class Tag {
        private final Pattern pattern;

        public Tag(Pattern pattern) {
            this.pattern = pattern;
        }

        /** The replacement of one matched occurrence; by default the occurrence itself. */
        protected String replace(String occurence) {
            return occurence;
        }

        String apply(String text) {
            Matcher matcher = pattern.matcher(text);
            StringBuilder builder = new StringBuilder();
            while (matcher.find()) {
                matcher.appendReplacement(builder, Matcher.quoteReplacement(String.valueOf(replace(matcher.group()))));
            }
            matcher.appendTail(builder);
            return builder.toString();
        }
    }

    /** {@code @name@} replaced with the value. */
    public static Tag tag(String name, String value) {
        return new Tag(Pattern.compile("@" + Pattern.quote(name) + "@")) {
            @Override
            protected String replace(String occurence) {
                return value;
            }
        };
    }

    /** Null gives null. */
    public static String replaceTags(String text, Tag... tags) {
        if (text == null) {
            return null;
        }
        String result = text;
        for (Tag tag : tags) {
            result = tag.apply(result);
        }
        return result;
    }
}
