package fi.valnotia.basics.spring.log;

import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.attribute.ContextRegistrableAttribute;

import java.util.Optional;

import org.slf4j.MDC;

/**
 * Values set to this attribute are written to both MDC (for logging) and {@link MessageLogMetadataAttribute#CONTEXT_LOG_METADATA}
 * (for database metadata store).
 * <p>
 * NOTE: Context MUST be closed to avoid "leaking" the values to following threads/tasks.
 * 
 */
public class LogMetadataAttribute implements ContextRegistrableAttribute<String> {

	private final String name;

	/**
	 * Creates new LogMetadataAttribute instance with given metadata (log column) name.
	 * @param name The name for the log column.
	 */
	public LogMetadataAttribute(String name) {
		this.name = name;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public Optional<String> get() {
		// Reads from MDC only; a value present in the metadata map but removed from MDC reads as
		// empty.
		return Optional.ofNullable(MDC.get(name));
	}

	@Override
	public void set(String value) {
		// A null value clears the key from both MDC and the metadata map instead of storing null,
		// so get() then returns empty.
		if (value != null) {
			MDC.put(name, value);
			MessageLogMetadataAttribute.CONTEXT_LOG_METADATA.get().put(name, value);
			// Registration happens only on a non-null set, so that closing the context can undo
			// the value; removal needs no registration.
			ContextUtils.register(this);
		} else {
			MDC.remove(name());
			MessageLogMetadataAttribute.CONTEXT_LOG_METADATA.get().remove(name);
		}
	}

	@Override
	public Class<String> type() {
		return String.class;
	}
}
