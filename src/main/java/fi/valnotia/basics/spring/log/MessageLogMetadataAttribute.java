package fi.valnotia.basics.spring.log;

import fi.valnotia.basics.spring.log.entity.MessageLogMetadata;
import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.attribute.ContextRegistrableAttribute;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

public class MessageLogMetadataAttribute implements ContextRegistrableAttribute<String> {

	/**
	 * NOTE: Important to ensure context is closed ASAP to avoid "leaking" key/value pairs to
	 * following threads/tasks!
	 */
	static final ThreadLocal<MetadataMap> CONTEXT_LOG_METADATA = ThreadLocal.withInitial(MetadataMap::new);
	
	private final String name;

	/**
	 * Creates new instance of MessageLogMetadataAttribute with given name
	 * that is used in listener callbacks and database storage.
	 * @param name Name for the metadata.
	 */
	public MessageLogMetadataAttribute(String name) {
		this.name = name;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public Optional<String> get() {
		return Optional.ofNullable(CONTEXT_LOG_METADATA.get().get(name));
	}
	
	@Override
	public void set(String value) {
		// A null value removes the key rather than storing null.
		if (value != null) {
			CONTEXT_LOG_METADATA.get().put(name, value);
			ContextUtils.register(this);
		} else {
			CONTEXT_LOG_METADATA.get().remove(name);
		}
	}

	static List<MessageLogMetadata> listMetadata() {
		return CONTEXT_LOG_METADATA.get().entrySet().stream()
				.filter(e -> e.getKey() != null && e.getValue() != null)
				.map(e -> new MessageLogMetadata(e.getKey(), e.getValue()))
				.toList();
	}

	@Override
	public Class<String> type() {
		return String.class;
	}

	/**
	 * Named subclass so that the thread-local type is a specific type rather than a raw map.
	 */
	static class MetadataMap extends LinkedHashMap<String, String> {
		private static final long serialVersionUID = 1L;
	}
}
