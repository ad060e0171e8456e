/*
 * Every 10 seconds after the previous run ends, calls persistMessageLog repeatedly while it
 * reports more work, until about 5 seconds have passed. Exceptions are logged rather than
 * rethrown. The static service is set through the autowired instance setter.
 */
package fi.valnotia.basics.spring.log;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class MessageLogPersister {

	private static final Logger LOG = LoggerFactory.getLogger(MessageLogPersister.class);
	private static MessageLogService messageLogService;

	@Scheduled(fixedDelay = 10000L)
	public static void persist() {
		try {
			Instant stopByTime = Instant.now().plusSeconds(5);
			boolean moreWork = false;
			do {
				moreWork = messageLogService.persistMessageLog();
			} while(moreWork && Instant.now().isBefore(stopByTime));
		} catch (Exception t) {
			LOG.error("Persisting log messages FAILED", t);
		}
	}

	@Autowired
	public void setMessageLogService(MessageLogService messageLogService) {
		MessageLogPersister.messageLogService = messageLogService;
	}
}
