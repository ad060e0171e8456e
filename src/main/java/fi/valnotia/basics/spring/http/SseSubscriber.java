/*
 * Turns a line-split server-sent event stream from java.net.http into SseEvent records and hands
 * them to a consumer. createBodyHandler wraps a new subscriber in a line-subscriber body handler.
 * onNext then collects fields line by line, and an empty line or the end of the stream publishes
 * the buffered event and resets the state. Demand is unbounded, and a RuntimeException thrown from
 * the consumer's onEvent is logged rather than passed on to the publisher.
 */
package fi.valnotia.basics.spring.http;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Flow;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SseSubscriber implements Flow.Subscriber<String> {
    private static final Logger LOG = LoggerFactory.getLogger(SseSubscriber.class);
    /**
     * A field line must hold a colon followed by a space: "data: hi" gives type "data" and value
     * "hi". "data:hi" does not match and is logged as invalid, while ": note" yields an empty
     * type, which is treated as a comment.
     */
    private static final Pattern REGEX = Pattern.compile("(?<type>[^\\r\\n:]*): (?<value>.*)");

    private final SseEventConsumer consumer;

    private final StringBuilder builder = new StringBuilder();
    private String id;
    private String event;
    private Map<String, List<String>> customFields = new LinkedHashMap<>();
    private Integer retry;

    private SseSubscriber(SseEventConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        // Long.MAX_VALUE asks for every line without further requests, so the subscription is
        // never asked for more.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(String line) {
        if (line.isEmpty()) {
            publishEvent();
            return;
        }

        Matcher matcher = REGEX.matcher(line);
        if (!matcher.find()) {
            LOG.warn("Invalid SSE row: '{}'", line);
            return;
        }

        String type = matcher.group("type");
        String value = matcher.group("value");
        switch (type) {
            case "":
                break; // SSE comment
            case "id":
                id = value;
                break;
            case "event":
                event = value;
                break;
            case "retry":
                // Only an all-digit value is used: "3000" sets retry to 3000, while "-1" or "3s"
                // leaves the earlier value in place.
                if (value.matches("\\d+")) {
                    retry = Integer.parseInt(value);
                }
                break;
            case "data":
                // Each data line gets a trailing newline, so "data: a" followed by "data: b"
                // yields data "a\nb\n".
                builder.append(value).append('\n');
                break;
            default:
                // Unknown field names keep their first-seen order, and repeated names collect all
                // of their values in one list.
                customFields.computeIfAbsent(type, k -> new ArrayList<>()).add(value);
                break;
        }
    }

    @Override
    public void onError(Throwable throwable) {
        this.consumer.onError(throwable);
    }

    @Override
    public void onComplete() {
        publishEvent();
        this.consumer.onComplete();
    }

    private void publishEvent() {
        // The current map is handed to the event and a fresh one is assigned below rather than
        // cleared, so the published event keeps its own fields.
        SseEvent sseEvent = new SseEvent(id, event, builder.toString(), retry, customFields);

        id = null;
        event = null;
        builder.setLength(0);
        retry = null;
        customFields = new LinkedHashMap<>();

        // Consecutive blank lines, or a completion right after a dispatch, produce an empty event,
        // which is dropped here.
        if (!sseEvent.isEmpty()) {
            try {
                this.consumer.onEvent(sseEvent);
            } catch (RuntimeException e) {
                LOG.error("Consumer failed handling SseEvent", e);
            }
        }
    }

    public static HttpResponse.BodyHandler<Void> createBodyHandler(SseEventConsumer consumer) {
        return HttpResponse.BodyHandlers.fromLineSubscriber(new SseSubscriber(consumer));
    }

    public record SseEvent(String id, String event, String data, Integer retry, Map<String, List<String>> customFields) {
        private boolean isEmpty() {
            return this.data.isEmpty() && this.id == null && this.event == null && this.retry == null &&
                    this.customFields.isEmpty();
        }
    }

    public interface SseEventConsumer {
        /**
         * Callback invoked once for each non-empty event; onComplete runs after the final event is
         * published.
         */
        void onEvent(SseEvent sseEvent);

        default void onComplete() {
        }

        default void onError(Throwable throwable) {
            // By default, stream errors are only logged through the subscriber's logger.
            LOG.error("Error while handling server-side event", throwable);
        }
    }
}
