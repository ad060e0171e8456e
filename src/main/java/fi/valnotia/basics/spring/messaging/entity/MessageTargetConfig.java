/*
 * Describes one delivery target: its state, filters, throttling, retry and concurrency settings,
 * and named properties stored as child rows. The request-model constructor and update copy every
 * setting. Properties are merged: unchanged rows are kept, while changed or removed ones are
 * dropped and replaced. shouldSend gates messages by state and filters. getThrottledSendCount
 * converts the throttling string into a send allowance for a time slot.
 */
package fi.valnotia.basics.spring.messaging.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.valnotia.basics.spring.messaging.model.MessageTargetConfigRequestModel;
import fi.valnotia.utils.filter.FilterUtils;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "message_target_config")
public class MessageTargetConfig {
	private static final Logger LOG = LoggerFactory.getLogger(MessageTargetConfig.class);

	/**
	 * Stored by constant name, so renaming a constant breaks existing rows.
	 */
	public enum TargetState {
		ENABLED,
		/** Act normally besides not send any message to target, never gives up on messages (=> can be _very_ slow!) */
		LOG_ONLY,
		/** Not delete messages, but will not send them */
		PAUSED,
		/** This target is disabled. No messages sent and all are removed.*/
		DISABLED;
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long											id;

	@Enumerated(EnumType.STRING)
	@Column(name = "state")
	private TargetState										state;
	@Column(name = "filters")
	private String											filters;
	@Column(name = "message_type")
	private String											messageType;
	@Column(name = "target_system")
	private String 	targetSystem;
	@Column(name = "throttling")
	private String	throttling;
	@Column(name = "uri")
	private String	uri;
	@Column(name = "retry_limit")
	private Integer	retryLimit;
	@Column(name = "retry_delay_ms")
	private Long	retryDelayMs;
	@Column(name = "max_concurrency")
	private Integer	maxConcurrency;

	/**
	 * orphanRemoval deletes property rows dropped from the list. SUBSELECT loads the properties of
	 * all configs from one query in a single extra select.
	 */
	@OrderBy("name")
	@Fetch(FetchMode.SUBSELECT)
	@OneToMany(
		targetEntity = MessageTargetConfigProperty.class,
		mappedBy = "messageTargetConfig", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	private List<MessageTargetConfigProperty>	properties;

	public MessageTargetConfig() {
		//For Hibernate
	}

	public MessageTargetConfig(MessageTargetConfigRequestModel model) {
		// The list must exist before update, which walks it to merge properties.
		properties = new ArrayList<>(model.getProperties().size());
		update(model);
	}

	public long getId() {
		return id;
	}

	public TargetState getState() {
		return state;
	}

	@JsonIgnore
	public boolean isHandlingEnabled() {
		// PAUSED, DISABLED and a null state all give false.
		return state == TargetState.ENABLED || state == TargetState.LOG_ONLY;
	}

	public String getMessageType() {
		return messageType;
	}

	public Long getRetryDelayMs() {
		return retryDelayMs;
	}

	public Integer getRetryLimit() {
		return retryLimit;
	}

	public String getTargetSystem() {
		return targetSystem;
	}

	public Integer getMaxConcurrency() {
		return maxConcurrency;
	}

	public String getThrottling() {
		return throttling;
	}

	public String getUri() {
		return uri;
	}

	public String getFilters() {
		return filters;
	}

	public Map<String, String> getProperties() {
		// A repeated name throws IllegalStateException and a null value throws
		// NullPointerException; the result is a HashMap with no set order.
		return properties.stream().collect(Collectors.toMap(MessageTargetConfigProperty::getName, MessageTargetConfigProperty::getValue));
	}

	/**
	 * The prefix is stripped from the keys: prefix "http." turns "http.timeout"="5" into
	 * "timeout"="5". Two names that strip to the same key throw IllegalStateException.
	 */
	public Map<String, String> getPrefixedProperties(String prefix) {
		return properties.stream()
			.filter((p) -> p.getName().startsWith(prefix))
			.collect(Collectors.toMap((p) -> p.getName().substring(prefix.length()), MessageTargetConfigProperty::getValue));
	}

	public Optional<String> getProperty(String key) {
		// Returns the first match in list order; a missing key gives an empty Optional.
		return properties.stream().filter((p) -> p.getName().equals(key)).findFirst().map(MessageTargetConfigProperty::getValue);
	}

	public Optional<Boolean> getBooleanProperty(String key) {
		// Boolean.parseBoolean maps "true" in any case to true and every other value to false; a
		// missing key stays empty.
		return getProperty(key).map(Boolean::parseBoolean);
	}

	public Optional<Integer> getIntProperty(String key) {
		try {
			// A missing key gives empty; a non-integer value is logged with the exception and also
			// gives empty.
			return getProperty(key).map(Integer::parseInt);
		}
		catch(NumberFormatException e) {
			LOG.warn("Could not parse property {} with value {} as int", key, getProperty(key).orElse(null), e);
			return Optional.empty();
		}
	}

	public boolean shouldSend(Map<String, ?> properties) {
		// Each filter is checked against the property under its own key, and a missing key passes
		// null to the filter. If the parsed filter map has no entries, allMatch is true.
		return isHandlingEnabled()
			&& FilterUtils.parseFilters(filters).entrySet().stream().allMatch((e) -> e.getValue().passes(properties.get(e.getKey())));
	}

	@JsonIgnore
	public boolean isThrottled() {
		// Null, empty and whitespace-only values all count as unthrottled.
		return throttling != null && throttling.trim().length() > 0;
	}

	/**
	 * Simulates throttling specified in throttling-parameters.
	 * @return Number of messages sent between slotStart and slotStart+slotDuration.
	 * May be larger than amount of messages queued.
	 */
	public int getThrottledSendCount(LocalDateTime slotStart, Duration slotDuration) {
		if(!isThrottled()) {
			// Unthrottled targets get a fixed allowance of 100 per slot, whatever the slot length.
			return 100;
		}
		// Only the time of day is used, as milliseconds since midnight, so the date does not
		// affect the count.
		long time = slotStart.toLocalTime().toSecondOfDay() * 1000L;
		List<Double> rates = getThrottledRates();
		// The day's 86,400,000 ms is split into one equal block per rate: "360,720" gives two
		// blocks of 43,200,000 ms.
		double blockSize = 24d * 60 * 60 * 1000 / rates.size();
		int blockIndex = (int)(time / blockSize);
		long blockStart = (long) (blockIndex * blockSize);
		Double rate = rates.get(blockIndex);
		// Counts are truncated cumulative totals since the block start. With "360,720", a slot
		// starting at 12:00 is in block 1 at rate 0.0002/ms, and a 60 s slot gives 12 - 0 = 12.
		int calculatedSentAtSlotStart = (int)((time - blockStart) * rate);
		// The whole slot uses the start block's rate, even when it runs past the block end.
		int calculatedSentAtSlotEnd = (int)((time + slotDuration.toMillis() - blockStart) * rate);
		return calculatedSentAtSlotEnd - calculatedSentAtSlotStart;
	}

	/**
	 * @return Messages per millisecond for each equal slot of the day, parsed from messages per hour
	 */
	private List<Double> getThrottledRates() {
		// Commas may be surrounded by any whitespace; each part is one block's messages-per-hour
		// rate.
		String[] parts = throttling.split("\\s*,\\s*");
		List<Double> results = new ArrayList<>(parts.length);
		for(String part: parts) {
			// Anything but a plain non-negative number means rate 0. "360" gives 0.0001 per ms.
			results.add(part.matches("\\d+(?:\\.\\d+)?")? Double.valueOf(part) / 3600000d: 0d);
		}
		return results;
	}

	public void update(MessageTargetConfigRequestModel model) {
		this.state = model.getState();
		this.filters = model.getFilters();
		this.messageType = model.getMessageType();
		this.targetSystem = model.getTargetSystem();
		this.throttling = model.getThrottling();
		this.uri = model.getUri();
		this.retryLimit = model.getRetryLimit();
		this.retryDelayMs = model.getRetryDelayMs();
		this.maxConcurrency = model.getMaxConcurrency();

		// The model's map is copied so the removals below do not change it; LinkedHashMap keeps
		// the model's order for newly added rows.
		Map<String, String> updatedProperties = new LinkedHashMap<String, String>(model.getProperties());
		//Keep unchanged properties and remove changed or deleted ones
		for(int i = this.properties.size() - 1; i >= 0; i--) {
			MessageTargetConfigProperty property = this.properties.get(i);
			String updatedValue = updatedProperties.get(property.getName());
			// With stored a=1,b=2 and model a=1,b=3,c=4, row a is kept, row b is dropped, and b=3
			// and c=4 become new rows; changed values get a new row rather than an edit.
			if(property.getValue().equals(updatedValue)) {
				updatedProperties.remove(property.getName());
			}
			else {
				// Detaches the row before removal; orphanRemoval then deletes it when the config
				// is flushed.
				property.setMessageTargetConfig(null);
				properties.remove(i);
			}
		}
		//Add new properties and set their value
		updatedProperties.forEach((k, v) -> {
			MessageTargetConfigProperty p = new MessageTargetConfigProperty(k, v);
			properties.add(p);
			// Sets the owning back-reference so the new row's join column is written.
			p.setMessageTargetConfig(this);
		});
	}

	@Override
	public String toString() {
		// Message.toString and MessageLite.toString embed this "type => system" form.
		return String.format("%s => %s", messageType, targetSystem);
	}
}
