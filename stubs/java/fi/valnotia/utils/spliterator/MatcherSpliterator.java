// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.spliterator;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.regex.Matcher;

/** The given group of each successive match. */
public class MatcherSpliterator extends Spliterators.AbstractSpliterator<String> {

    private final Matcher matcher;
    private final int group;

    public MatcherSpliterator(Matcher matcher, int group) {
        super(Long.MAX_VALUE, Spliterator.ORDERED);
        this.matcher = matcher;
        this.group = group;
    }

    @Override
    public boolean tryAdvance(Consumer<? super String> action) {
        if (!matcher.find()) {
            return false;
        }
        action.accept(matcher.group(group));
        return true;
    }
}
