// Stand-in for the fi.valnotia.utils library, which no registry serves: only the members this project calls.
package fi.valnotia.utils.timing;

/**
 * A per-thread timer: {@link #begin} measures a named step while a timer runs on the thread and
 * does nothing otherwise.
 */
public final class TimingUtils {

    private static final ThreadLocal<GroupingStopWatch> TIMER = new ThreadLocal<>();

    private static final AutoCloser NOTHING = () -> { };

    private TimingUtils() {
    }

    /** Closes a timer or a step; throws nothing checked. */
    public interface AutoCloser extends AutoCloseable {
        @Override
        void close();
    }

    /** Starts a timer on this thread, unless one runs; closing removes it if it still runs. */
    public static AutoCloser createTimer() {
        if (TIMER.get() != null) {
            return NOTHING;
        }
        GroupingStopWatch stopWatch = new GroupingStopWatch();
        TIMER.set(stopWatch);
        return () -> {
            if (TIMER.get() == stopWatch) {
                TIMER.remove();
            }
        };
    }

    /** Removes this thread's timer and returns it, or null when none runs. */
    public static GroupingStopWatch destroyTimer() {
        GroupingStopWatch stopWatch = TIMER.get();
        TIMER.remove();
        return stopWatch;
    }

    public static AutoCloser begin(String name) {
        return begin(null, name);
    }

    public static AutoCloser begin(String group, String name) {
        GroupingStopWatch stopWatch = TIMER.get();
        if (stopWatch == null) {
            return NOTHING;
        }
        long start = System.nanoTime();
        return () -> stopWatch.add(group, name, System.nanoTime() - start);
    }
}
