package fi.valnotia.basics.spring.log;

import fi.valnotia.basics.spring.log.entity.MessageLog;
import fi.valnotia.basics.spring.log.entity.MessageLogStatistic;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MessageLogStatisticsService {
	
	private final MessageLogStatisticRepository messageLogStatisticRepository;
	
	
	@Autowired
	public MessageLogStatisticsService(MessageLogStatisticRepository messageLogStatisticRepository) {
		this.messageLogStatisticRepository = messageLogStatisticRepository;
	}

	
	/**
	 * Own transaction per message, so a failing statistics update rolls back only itself and not
	 * the message log batch that calls it. The table lock makes concurrent updates wait in turn.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void updateMessageState(MessageLog messageLog) {
		messageLogStatisticRepository.lockTable();
		MessageLogStatistic statistics = messageLogStatisticRepository.findByMessageTypeAndSourceSystemAndTargetSystem(
		    messageLog.getMessageType(),
			messageLog.getRequestingSystem(),
			messageLog.getRespondingSystem()
		);
		// First message for this type, source and target combination starts a new statistic row;
		// later ones update it.
		if (statistics == null) {
			statistics = new MessageLogStatistic(messageLog);
		}

		statistics.update(messageLog);
		messageLogStatisticRepository.save(statistics);
	}

}
