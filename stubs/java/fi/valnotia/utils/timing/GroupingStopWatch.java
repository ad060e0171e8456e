// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.timing;

import java.util.LinkedHashMap;
import java.util.Map;

/** Time spent per step, grouped; {@link #toString()} gives the breakdown. */
public class GroupingStopWatch {

    private final long created = System.nanoTime();
    private final Map<String, Map<String, long[]>> groups = new LinkedHashMap<>();

    synchronized void add(String group, String name, long nanos) {
        long[] totals = groups.computeIfAbsent(group == null ? "" : group, g -> new LinkedHashMap<>())
                .computeIfAbsent(name, n -> new long[2]);
        totals[0]++;
        totals[1] += nanos;
    }

    @Override
    public synchronized String toString() {
        StringBuilder builder = new StringBuilder(String.format("Total: %d ms", (System.nanoTime() - created) / 1_000_000));
        groups.forEach((group, steps) -> steps.forEach((name, totals) -> builder
                .append(String.format("%n  %s%s: %d ms (%d)", group.isEmpty() ? "" : group + "/", name, totals[1] / 1_000_000, totals[0]))));
        return builder.toString();
    }
}
