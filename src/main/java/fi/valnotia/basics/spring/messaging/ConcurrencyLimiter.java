/*
 * Decides whether one more message may be sent to a target. It compares the number of messages
 * counted as sending for the target's configuration with the target's maximum concurrency. A null
 * maximum means no limit.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.messaging.model.PendingMessageDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ConcurrencyLimiter {
	private static final Logger LOG = LoggerFactory.getLogger(ConcurrencyLimiter.class);

	private final MessageRepository messageRepository;

	public ConcurrencyLimiter(MessageRepository messageRepository) {
		this.messageRepository = messageRepository;
	}

	/**
	 * MANDATORY propagation makes Spring throw when no transaction is active, so callers must
	 * already be inside one and the count is read in their transaction. With a maximum of 3, a
	 * count of 3 or more returns true and 2 returns false.
	 */
	@Transactional(propagation = Propagation.MANDATORY)
	public boolean isConcurrencyLimitReached(PendingMessageDetails messageDetails) {
		if (messageDetails.getMaxConcurrency() == null) {
			return false;
		}

		long sendingCount = messageRepository.countSendingByTargetConfigId(messageDetails.getMessageTargetConfigId());
		if (sendingCount >= messageDetails.getMaxConcurrency()) {
			LOG.debug("Concurrency limit reached for target {} ({}/{})", messageDetails.getMessageTargetConfigId(),
					sendingCount, messageDetails.getMaxConcurrency());
			return true;
		}
		return false;
	}
}
