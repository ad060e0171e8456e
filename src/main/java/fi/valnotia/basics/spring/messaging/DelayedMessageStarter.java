/*
 * Runs as a scheduled triggerable that releases delayed messages. On each firing it takes the time
 * since the previous scheduled firing as a slot and finds targets that have delayed messages but
 * none pending. For each such target with handling enabled, it moves up to the target's throttled
 * count of delayed messages to pending. Late firings and out-of-order slot bounds are reported as
 * nothing to do, and the result states how many messages were moved.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.messaging.entity.MessageTargetConfig;
import fi.valnotia.basics.spring.messaging.model.PendingTarget;
import fi.valnotia.basics.spring.timer.Scheduler;
import fi.valnotia.basics.spring.triggerable.AbstractTriggerable;
import fi.valnotia.basics.spring.triggerable.TriggerableException;
import fi.valnotia.utils.arg.Arg;
import fi.valnotia.utils.arg.InstantArg;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DelayedMessageStarter extends AbstractTriggerable {
	/**
	 * Both arguments are the instants that Scheduler passes.
	 */
	private static final InstantArg ARG_SCHEDULED_TIME = Scheduler.ARG_SCHEDULED_TIME;
	private static final InstantArg ARG_PREVIOUS_SCHEDULED_TIME = Scheduler.ARG_PREVIOUS_SCHEDULED_TIME;
	private static final List<Arg<?>> ARGS = Arrays.asList(ARG_SCHEDULED_TIME, ARG_PREVIOUS_SCHEDULED_TIME);

	/**
	 * Upper bound on the slot passed to getThrottledSendCount, so a long gap since the previous
	 * firing is treated as a one-minute slot.
	 */
	private static final Duration MAX_SLOT_DURATION = Duration.ofMinutes(1);

	private final MessageRepository messageRepository;
	private final MessageTargetConfigRepository messageTargetConfigRepository;

	@Autowired
	public DelayedMessageStarter(MessageRepository messageRepository,
								 MessageTargetConfigRepository messageTargetConfigRepository) {
		this.messageRepository = messageRepository;
		this.messageTargetConfigRepository = messageTargetConfigRepository;
	}

	@Override
	protected ResultState run(Map<String, Object> args) throws TriggerableException {
		// Both scheduler instants are turned into local date-times in the system default zone so
		// they can be compared with LocalDateTime.now().
		LocalDateTime scheduledFireTime = LocalDateTime.ofInstant(
				ARG_SCHEDULED_TIME.get(args), ZoneId.systemDefault());

		// Skip if scheduler misfired
		if (scheduledFireTime.isBefore(LocalDateTime.now().minusSeconds(10))) {
			// A firing that starts more than 10 seconds after its scheduled time is logged and
			// skipped rather than caught up; scheduled at 12:00:00 and running at 12:00:15 skips.
			LOG.warn("Scheduled at {}, but run {}, SKIP", scheduledFireTime, LocalDateTime.now());
			return ResultState.nothingToDo("Skip delayed run");
		}

		LocalDateTime previousScheduledFiretime = LocalDateTime.ofInstant(
				ARG_PREVIOUS_SCHEDULED_TIME.get(args), ZoneId.systemDefault());


		Optional<Duration> slotDuration = calculateSlotDuration(previousScheduledFiretime, scheduledFireTime);

		// An empty slot means the previous firing time lies after the current one.
		if (!slotDuration.isPresent()) {
			return ResultState.nothingToDo("Skip delayed run");
		}

		// Targets that still have pending messages are left out, so nothing more is released for a
		// target while any of its messages are pending.
		List<MessageTargetConfig> targets = fetchTargetsWithDelayedAndNoPendingMessages();
		StringBuilder builder = new StringBuilder();

		int totalPending = 0;
		int totalDisabled = 0;
		for (MessageTargetConfig target : targets) {
			if (target.isHandlingEnabled()) {
				// Targets with handling disabled are passed over; for enabled ones the target
				// itself computes how many to release from the slot start and length.
				int count = pendDelayedMessages(target, target.getThrottledSendCount(previousScheduledFiretime, slotDuration.get()));
				totalPending += count;
				if (count > 0) {
					builder.append(String.format("%s => %s: %s DELAYED set PENDING\n", target.getMessageType(), target.getTargetSystem(), count));
				}
			}
		}

		// The per-target lines are built on every run but written only when debug logging is on.
		if (builder.length() > 0 && LOG.isDebugEnabled()) {
			LOG.debug(builder.toString().trim());
		}
		// The first argument is true only when the summed counts are above zero.
		return ResultState.ok(totalPending + totalDisabled > 0, "%s to PENDING, %s to DISABLED", totalPending, totalDisabled);
	}

	private int pendDelayedMessages(MessageTargetConfig target, int count) {
		// A throttled count of 0 means nothing is released for this slot. For any other count, at
		// most count delayed messages of the target, in send order, are moved to pending.
		if (count == 0) {
			return 0;
		}
		// The first count ids are taken, or all of them when fewer exist: count 5 with 3 ids moves
		// 3. The current epoch milliseconds go to the update with the ids, and the returned number
		// of updated rows is the count reported.
		List<Long> ids = messageRepository.findDelayedByTarget(target);
		return messageRepository.updateDelayedToPendingById(Instant.now().toEpochMilli(), ids.subList(0, Math.min(count, ids.size())));
	}

	/**
	 * Previous 12:00:00 and current 12:00:30 give 30 s; previous 11:55:00 gives 5 min, which is
	 * capped to 1 min; equal times give a zero slot, which is still returned as present.
	 */
	private Optional<Duration> calculateSlotDuration(LocalDateTime start, LocalDateTime end) {
		Duration slotDuration = Duration.between(start, end);
		if (slotDuration.isNegative()) {
			LOG.warn("Slot start ({}) and end ({}) in wrong order, SKIP", start, end);
			return Optional.empty();
		} else {
			if (slotDuration.compareTo(MAX_SLOT_DURATION) > 0) {
				LOG.warn("Slot too big ({} s), defaulting to 1 minute", slotDuration.toMillis() / 1000);
				slotDuration = MAX_SLOT_DURATION;
			}
			return Optional.of(slotDuration);
		}
	}

	private List<MessageTargetConfig> fetchTargetsWithDelayedAndNoPendingMessages() {
		List<MessageTargetConfig> targets = messageTargetConfigRepository.findAllWithDelayedMessages();
		// With no delayed targets the pending-targets query is not run at all.
		if (targets.isEmpty()) {
			return Collections.emptyList();
		} else {
			// Collects the configuration ids of targets with pending messages into a set so each
			// delayed target is checked against it in constant time.
			Set<Long> withPending = messageRepository.findTargetsWithPendingMessages().stream().map(PendingTarget::getMessageTargetConfigId).collect(Collectors.toSet());
			return targets.stream().filter(t -> !withPending.contains(t.getId())).collect(Collectors.toList());
		}
	}

	@Override
	public List<Arg<?>> getArgs() {
		return ARGS;
	}
}
