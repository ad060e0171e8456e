/*
 * Runs as a triggerable cleanup of stored message data. It selects data ids that no unfinished
 * message still uses and that have not been updated for a minimum age. It then deletes them in
 * batches until the list ends or the run-time budget is spent. Progress is published through the
 * task status service before each batch.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.clean.DataCleaner;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.job.TaskStatusService;
import fi.valnotia.basics.spring.messaging.entity.MessageData;
import fi.valnotia.basics.spring.triggerable.AbstractTriggerable;
import fi.valnotia.basics.spring.triggerable.TriggerableException;
import fi.valnotia.utils.arg.Arg;
import fi.valnotia.utils.arg.IntArg;
import fi.valnotia.utils.arg.LongArg;
import fi.valnotia.utils.timing.TimingUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
public class MessageDataCleaner extends AbstractTriggerable {
	private final static LongArg MIN_AGE_MS = new LongArg("MinAgeMs", 0L, null);
	private static final IntArg MAX_BATCH_SIZE = new IntArg("MaxBatchSize", 1, null, 1000);
	private static final IntArg SELECT_LIMIT = new IntArg("SelectLimit", 1, null, 10000);
	private static final LongArg MAX_RUN_TIME_MS = new LongArg("MaxRunTimeMs", 1L, null, 30000L);
	private static final List<Arg<?>> ARGS = Arrays.asList(MIN_AGE_MS, MAX_BATCH_SIZE, SELECT_LIMIT, MAX_RUN_TIME_MS);

	private final DataCleaner dataCleaner;
	private final MessageDataRepository messageDataRepository;
	private final TaskStatusService taskStatusService;

	@Autowired
	public MessageDataCleaner(DataCleaner dataCleaner, MessageDataRepository messageDataRepository, TaskStatusService taskStatusService) {
		this.dataCleaner = dataCleaner;
		this.messageDataRepository = messageDataRepository;
		this.taskStatusService = taskStatusService;
	}

	@Override
	protected ResultState run(Map<String, Object> args) throws TriggerableException {
		long now = System.currentTimeMillis();
		// Both bounds come from one clock reading. With now 1,000,000 ms and MinAgeMs 60,000, the
		// cutoff is 940,000; with MaxRunTimeMs 30,000, deleting stops after 1,030,000.
		long stopAt = now + MAX_RUN_TIME_MS.get(args);
		long maxUpdateTime = now - MIN_AGE_MS.get(args);
		int batchSize = MAX_BATCH_SIZE.get(args);
		int selectLimit = SELECT_LIMIT.get(args);

		// At most selectLimit ids are fetched per run, oldest first; any further ids wait for a
		// later run.
		List<Long> ids = fetchDeletableIds(maxUpdateTime, selectLimit);
		int deleted = deleteInBatches(ids, batchSize, stopAt);
		// Reports the number the data cleaner says it deleted, not the number of ids found.
		return ResultState.ok(deleted > 0, "Deleted %s messages", deleted);
	}

	private List<Long> fetchDeletableIds(long maxUpdateTime, int selectLimit) {
		try (TimingUtils.AutoCloser t = TimingUtils.begin("Find")) {
			return messageDataRepository.findReadyForDeletion(maxUpdateTime, PageRequest.of(0, selectLimit));
		}
	}

	private int deleteInBatches(List<Long> ids, int batchSize, long stopAt) {
		int deleted = 0;
		// With 2500 ids and batch size 1000, the batches cover 0–1000, 1000–2000 and 2000–2500.
		for (int i = 0; i < ids.size(); i += batchSize) {
			taskStatusService.updateMessage("%d / %d", deleted, ids.size());
			try (TimingUtils.AutoCloser t = TimingUtils.begin("DeleteBatch")) {
				deleted += dataCleaner.deleteBatch(MessageData.class, ids.subList(i, Math.min(ids.size(), i + batchSize)));
			}
			// Time is checked only after a batch, so at least one batch always runs and a run can
			// exceed its budget by one batch's duration.
			if (System.currentTimeMillis() > stopAt) {
				return deleted;
			}
		}
		return deleted;
	}

	@Override
	public List<Arg<?>> getArgs() {
		return ARGS;
	}
}
