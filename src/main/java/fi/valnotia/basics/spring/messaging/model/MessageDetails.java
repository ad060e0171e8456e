package fi.valnotia.basics.spring.messaging.model;

import fi.valnotia.basics.spring.messaging.entity.MessageData;
import fi.valnotia.basics.spring.messaging.entity.MessageMetadata;
import fi.valnotia.utils.GzipUtils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A message to be queued: its data and its properties, which become the message metadata and
 * which the target filters are checked against. The properties "MessageGroupId" and "Priority"
 * set the send group and order.
 */
public class MessageDetails {
    public static final String PROPERTY_MESSAGE_GROUP_ID = "MessageGroupId";
    public static final String PROPERTY_PRIORITY = "Priority";
    public static final String DEFAULT_MESSAGE_GROUP_ID = "default";

    private final String data;
    private final Map<String, Object> properties;

    private MessageDetails(String data, Map<String, ?> properties) {
        this.data = data;
        // Copied, so later changes to the caller's map do not show here. A LinkedHashMap keeps the
        // caller's order for the metadata.
        this.properties = new LinkedHashMap<>(properties);
    }

    public static MessageDetails create(String data, Map<String, ?> properties) {
        return new MessageDetails(data, properties);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getMessageGroupId() {
        // A missing or null group id gives "default". Any other value uses its toString.
        return Objects.toString(properties.get(PROPERTY_MESSAGE_GROUP_ID), DEFAULT_MESSAGE_GROUP_ID);
    }

    public int getPriority() {
        Object priority = properties.get(PROPERTY_PRIORITY);
        // A missing priority is 0. A value that is not an integer string, such as "1.5", throws
        // NumberFormatException.
        return priority == null ? 0 : Integer.parseInt(priority.toString());
    }

    /** The data gzipped as UTF-8, with one metadata entry per property that has a value. */
    public MessageData createMessageData() {
        // Null values are left out, so no metadata entry holds the text "null".
        List<MessageMetadata> metadata = properties.entrySet().stream()
                .filter(e -> e.getValue() != null)
                .map(e -> new MessageMetadata(e.getKey(), e.getValue().toString()))
                .collect(java.util.stream.Collectors.toList());
        // Null data is stored as a zipped empty string.
        return new MessageData(GzipUtils.zip(data == null ? "" : data, StandardCharsets.UTF_8), metadata);
    }
}
