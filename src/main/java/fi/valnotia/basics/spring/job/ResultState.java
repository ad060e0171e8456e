/*
 * Immutable pair of a TaskState and a message that reports how a job or task ended. The
 * constructor formats the message with its arguments through FormatUtils and passes the result
 * through NullSafetyUtils.denull with "?". The static factories only choose the state.
 */
package fi.valnotia.basics.spring.job;

import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;
import fi.valnotia.utils.NullSafetyUtils;
import fi.valnotia.utils.format.FormatUtils;

public class ResultState {

    public static final ResultState FAILED_UNKNOWN = ResultState.failed("?");

    private final TaskState state;
    private final String message;

    public ResultState(final TaskState state, final String message, final Object ... args) {
        this.state = state;
        this.message = NullSafetyUtils.denull(FormatUtils.format(message, args), "?");
    }

    public String getMessage() {
        return this.message;
    }

    public TaskState getState() {
        return this.state;
    }

    /**
     * When actualActivity is true the state is DONE, and when it is false it is NOTHING_TO_DO, so
     * a single call site can report either outcome.
     */
    public static ResultState ok(final boolean actualActivity, final String message, final Object ... args) {
        return new ResultState(actualActivity ? TaskState.DONE : TaskState.NOTHING_TO_DO, message, args);
    }

    public static ResultState ok(final String message, final Object ... args) {
        return new ResultState(TaskState.DONE, message, args);
    }

    public static ResultState nothingToDo(final String message, final Object ... args) {
        return new ResultState(TaskState.NOTHING_TO_DO, message, args);
    }

    public static ResultState failed(final String message, final Object ... args) {
        return new ResultState(TaskState.FAILED, message, args);
    }

    @Override
    public String toString() {
        // Renders as the state, a colon and the message.
        return String.format("%s: %s", state, message);
    }
}
