package fi.valnotia.basics.spring.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class LogUtils {

    private static final Logger LOG = LoggerFactory.getLogger(LogUtils.class);

    /**
     * Shared instance whose close() does nothing, returned to nested callers so that closing it
     * leaves the outer specifier in place.
     */
    private static final Specifier NOP_SPECIFIER = new Specifier() {
        @Override
        public void close() { }
    };

    public static final String SPECIFIER = "Specifier";

	private LogUtils() { }

    /**
     * Creates the specifier or returns existing specifier.
     *
     * @param specifier  Identifier to be added to log messages, to identify the source that slf4j messages
     *                   appear to originate.
     * @return           A new instance of Specifier if specifier wasn't already set. This will automatically
     *                   clear the Specifier value when this instance is closed. If specifier was already set
     *                   on this thread, then {@code NOP_SPECIFIER} is returned instead.
     */
    public static Specifier startSpecifier(String specifier) {
        // Nested starts keep the outermost specifier, so an inner try-with-resources cannot clear
        // the value the outer block still relies on.
        if (getSpecifier() != null) {
            // Keep the existing specifier; closing the returned instance does nothing
            return NOP_SPECIFIER;
        }

        LOG.trace("{}: START Specifier", Thread.currentThread().threadId());
        setSpecifier(specifier);
        return new Specifier();
    }

    /**
     * Get the specifier.
     *
     * @return  The specifier for the log messages.
     */
    public static String getSpecifier() {
        return MDC.get(SPECIFIER);
    }

    /**
     * Write to the MDC variable used for specifying log messages.
     *
     * @param specifier     Identifier to be added to log messages, to identify the source that slf4j messages
     *                      appear to originate.
     */
    @SuppressWarnings("java:S2629")
    private static void setSpecifier(String specifier) {
        // The guard avoids the extra MDC lookup for the old value when trace logging is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: Specifier {} => {}", Thread.currentThread().threadId(), getSpecifier(), specifier);
        }
        if (specifier == null) {
            MDC.remove(SPECIFIER);
        } else {
            MDC.put(SPECIFIER, specifier);
        }
    }

    /**
     * Specifier is added to logs and can help tracking where in codebase the log messages were sent.
     */
    public static class Specifier implements AutoCloseable {

        /**
         * Cleans the logging context related changes made when creating this object.
         *
         * @see #startSpecifier(String)
         */
        @Override
        public void close() {
            // Clears the MDC key outright rather than restoring an earlier value; this is correct
            // only because a real Specifier is handed out only when none was set.
            setSpecifier(null);
            LOG.trace("{}: CLOSE Specifier", Thread.currentThread().threadId());
        }
    }
}
